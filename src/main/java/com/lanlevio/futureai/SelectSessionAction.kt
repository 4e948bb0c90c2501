/*
 * Adapts session selection on the view model into a (String) -> Unit function object.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 选中指定会话。 */
internal class SelectSessionAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        viewModel.selectSession(sessionId)
    }
}
