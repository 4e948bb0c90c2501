/*
 * Prepares a session rename: it clears actionSessionId, stores the session as renameTarget, and
 * seeds renameText with the current title.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.domain.model.ChatSession

internal class RenameAction(
    private val session: ChatSession,
    private val actionSessionId: MutableState<String?>,
    private val renameTarget: MutableState<ChatSession?>,
    private val renameText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        actionSessionId.value = null
        renameTarget.value = session
        // Because of this seeding, editing starts from the existing title rather than from empty
        // text.
        renameText.value = session.title
    }
}
