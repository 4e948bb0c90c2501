/*
 * Click action that makes its id the selected provider and resets the API key, message and picker
 * state.
 */
package com.lanlevio.futureai.feature.onboarding

import androidx.compose.runtime.MutableState

// region 选 entry
internal class SelectEntryAction(
	private val id: String,
	private val providerId: MutableState<String>,
	private val apiKey: MutableState<String>,
	private val message: MutableState<String?>,
	private val picker: MutableState<String?>
) : () -> Unit {
	/**
	 * The reset runs on every call, even when id is already the selected provider.
	 */
	override fun invoke() {
		providerId.value = id
		apiKey.value = ""
		message.value = null
		picker.value = null
	}
}
