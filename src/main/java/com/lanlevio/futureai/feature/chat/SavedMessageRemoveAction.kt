/*
 * A no-argument callback that passes the entry's session id and message index to onRemove.
 */
package com.lanlevio.futureai.feature.chat

private class SavedMessageRemoveAction(
    private val onRemove: (String, Int) -> Unit,
    private val entry: SavedMessageEntry
) : () -> Unit {
    override fun invoke() { onRemove(entry.sessionId, entry.messageIndex) }
}
