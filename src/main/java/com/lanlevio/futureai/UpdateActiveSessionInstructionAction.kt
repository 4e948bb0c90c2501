/*
 * Adapts the current-session instruction update on the view model to a (String) -> Unit function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 更新当前会话系统指令，忽略其返回值。 */
internal class UpdateActiveSessionInstructionAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    /**
     * The instruction text is forwarded as given, with no checks here.
     */
    override fun invoke(instruction: String) {
        viewModel.updateActiveSessionInstruction(instruction)
    }
}
