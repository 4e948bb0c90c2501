/*
 * Adapts session renaming on the view model to a (String, String) -> Boolean function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 重命名指定会话。 */
internal class RenameSessionAction(private val viewModel: ChatViewModel) : (String, String) -> Boolean {
    /**
     * The title is forwarded without trimming or checks here.
     */
    override fun invoke(sessionId: String, title: String): Boolean {
        return viewModel.renameSession(sessionId, title)
    }
}
