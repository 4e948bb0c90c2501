/*
 * Adapts message editing on the view model to an (Int) -> Unit function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 编辑并替换用户消息，忽略其返回值。 */
internal class EditUserMessageAction(private val viewModel: ChatViewModel) : (Int) -> Unit {
    /**
     * No range check happens here; the index is passed straight on.
     */
    override fun invoke(messageIndex: Int) {
        viewModel.editUserMessage(messageIndex)
    }
}
