/*
 * A click action that sends the result's message index to the supplied jump callback.
 */
package com.lanlevio.futureai.feature.chat

internal class JumpToResultAction(
    private val jumpAfterMotion: (Int) -> Unit,
    private val result: ConversationSearchResult,
) : () -> Unit {
    override fun invoke() {
        jumpAfterMotion(result.messageIndex)
    }
}
