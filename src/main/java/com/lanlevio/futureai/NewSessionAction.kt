/*
 * Adapts new-session creation on the view model into a no-argument function object.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 新建会话。 */
internal class NewSessionAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.newSession()
    }
}
