/*
 * A no-argument callback that passes the entry's session id and message index to onJump.
 */
package com.lanlevio.futureai.feature.chat

private class SavedMessageJumpAction(
    private val onJump: (String, Int) -> Unit,
    private val entry: SavedMessageEntry
) : () -> Unit {
    override fun invoke() { onJump(entry.sessionId, entry.messageIndex) }
}
