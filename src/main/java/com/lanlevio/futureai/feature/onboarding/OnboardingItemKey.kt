/*
 * Maps an item index to the key computed for items[index].
 */
package com.lanlevio.futureai.feature.onboarding

class OnboardingItemKey(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
