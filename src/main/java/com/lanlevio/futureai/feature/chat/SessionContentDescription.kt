/*
 * Sets the accessibility content description by joining the prefix and the session title with no
 * separator, so a prefix of "Actions: " and a title of "Notes" give "Actions: Notes".
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.lanlevio.futureai.domain.model.ChatSession

internal class SessionContentDescription(
    private val sessionActionsPrefix: String,
    private val session: ChatSession,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = sessionActionsPrefix + session.title
    }
}
