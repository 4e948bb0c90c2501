/*
 * Resets the shared actionSessionId state to null when invoked as a no-argument callback.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState

internal class ClearActionSessionIdAction(
    private val actionSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        actionSessionId.value = null
    }
}
