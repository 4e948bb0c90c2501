/*
 * Adapts bookmark toggling for the current session to an (Int) -> Boolean function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 切换当前会话消息收藏。 */
internal class ToggleBookmarkAction(private val viewModel: ChatViewModel) : (Int) -> Boolean {
    /**
     * The index is forwarded without bounds checks here.
     */
    override fun invoke(messageIndex: Int): Boolean {
        return viewModel.toggleBookmark(messageIndex)
    }
}
