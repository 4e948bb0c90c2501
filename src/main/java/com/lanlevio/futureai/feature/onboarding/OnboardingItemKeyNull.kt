/*
 * Key function that ignores its item and always returns null.
 */
package com.lanlevio.futureai.feature.onboarding

object OnboardingItemKeyNull : (Any) -> Nothing? {
	override fun invoke(item: Any): Nothing? {
		return null
	}
}
