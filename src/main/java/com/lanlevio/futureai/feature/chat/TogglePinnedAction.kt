/*
 * Clears actionSessionId first and then passes the session id to onTogglePinned, ignoring the
 * Boolean that call returns.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.domain.model.ChatSession

internal class TogglePinnedAction(
    private val onTogglePinned: (String) -> Boolean,
    private val session: ChatSession,
    private val actionSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        actionSessionId.value = null
        onTogglePinned(session.id)
    }
}
