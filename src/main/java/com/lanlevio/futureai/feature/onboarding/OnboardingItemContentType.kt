/*
 * Maps an item index to the content type computed for items[index].
 */
package com.lanlevio.futureai.feature.onboarding

class OnboardingItemContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
