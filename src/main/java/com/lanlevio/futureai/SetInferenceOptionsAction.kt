/*
 * Adapts inference-option updates on the view model to a (String, String) -> Boolean function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 更新会话推理选项。 */
internal class SetInferenceOptionsAction(private val viewModel: ChatViewModel) : (String, String) -> Boolean {
    /**
     * Both strings are forwarded as given, and the Boolean comes straight back.
     */
    override fun invoke(sessionId: String, options: String): Boolean {
        return viewModel.setInferenceOptions(sessionId, options)
    }
}
