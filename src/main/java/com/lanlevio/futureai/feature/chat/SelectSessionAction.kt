/*
 * Forwards the stored session's id to onSelect when invoked as a no-argument callback.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.ChatSession

internal class SelectSessionAction(
    private val onSelect: (String) -> Unit,
    private val session: ChatSession,
) : () -> Unit {
    override fun invoke() {
        onSelect(session.id)
    }
}
