/*
 * Adapts the view model's archive call into a (String, Boolean) -> Boolean function object.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 归档或恢复指定会话。 */
internal class ArchiveSessionAction(private val viewModel: ChatViewModel) : (String, Boolean) -> Boolean {
    /**
     * Returns the view model's result unchanged.
     */
    override fun invoke(sessionId: String, archived: Boolean): Boolean {
        return viewModel.archiveSession(sessionId, archived)
    }
}
