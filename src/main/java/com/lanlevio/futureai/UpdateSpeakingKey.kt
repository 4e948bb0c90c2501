/*
 * Stores the given key as the current speaking message key in Compose state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState

internal fun updateSpeakingKey(speakingMessageKey: MutableState<String>, key: String) {
    speakingMessageKey.value = key
}
