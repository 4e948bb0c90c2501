/*
 * Adapts single-session deletion on the view model to a (String) -> Boolean function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 删除指定会话。 */
internal class DeleteSessionAction(private val viewModel: ChatViewModel) : (String) -> Boolean {
    /**
     * Forwards the view model's Boolean unchanged.
     */
    override fun invoke(sessionId: String): Boolean {
        return viewModel.deleteSession(sessionId)
    }
}
