/*
 * Writes this session's id into the shared actionSessionId state, which
 * ClearActionSessionIdAction, RenameAction and TogglePinnedAction set back to null.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.domain.model.ChatSession

internal class SetActionSessionIdAction(
    private val session: ChatSession,
    private val actionSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        actionSessionId.value = session.id
    }
}
