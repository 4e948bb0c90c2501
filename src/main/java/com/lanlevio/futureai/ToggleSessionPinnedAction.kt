/*
 * Adapts pin toggling on the view model to a (String) -> Boolean function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 置顶或取消置顶会话。 */
internal class ToggleSessionPinnedAction(private val viewModel: ChatViewModel) : (String) -> Boolean {
    /**
     * The view model's Boolean is returned unchanged.
     */
    override fun invoke(sessionId: String): Boolean {
        return viewModel.toggleSessionPinned(sessionId)
    }
}
