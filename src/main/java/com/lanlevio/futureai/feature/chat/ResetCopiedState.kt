/*
 * Waits 1400 milliseconds, then clears copied, but if the coroutine is cancelled first, copied
 * stays set.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetCopiedState(copied: MutableState<Boolean>) {
    delay(1400)
    copied.value = false
}
