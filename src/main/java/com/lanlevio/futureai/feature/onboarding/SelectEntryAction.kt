package com.lanlevio.futureai.feature.onboarding

import androidx.compose.runtime.MutableState

// region 选 entry
internal class SelectEntryAction(
	private val id: String,
	private val providerIdDelegate: MutableState<String>,
	private val apiKeyDelegate: MutableState<String>,
	private val messageDelegate: MutableState<String?>,
	private val pickerDelegate: MutableState<String?>
) : () -> Unit {
	/**
	 * Switching provider clears the key, message and picker, so a key typed for the previous
	 * provider isn't kept.
	 */
	override fun invoke() {
		providerIdDelegate.value = id
		apiKeyDelegate.value = ""
		messageDelegate.value = null
		pickerDelegate.value = null
	}
}
