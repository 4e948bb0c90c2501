/*
 * Adapts bookmark toggling in a named session to a (String, Int) -> Boolean function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 切换指定会话消息收藏。 */
internal class ToggleBookmarkInSessionAction(private val viewModel: ChatViewModel) : (String, Int) -> Boolean {
    /**
     * The session id, the message index and the Boolean result all pass through unchanged.
     */
    override fun invoke(sessionId: String, messageIndex: Int): Boolean {
        return viewModel.toggleBookmarkInSession(sessionId, messageIndex)
    }
}
