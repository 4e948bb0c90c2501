/*
 * Exposes batch archiving on the view model as a (Set<String>, Boolean) -> Int function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 批量归档或恢复会话。 */
internal class ArchiveSessionsAction(private val viewModel: ChatViewModel) : (Set<String>, Boolean) -> Int {
    /**
     * The Int result comes straight from archiveSessions.
     */
    override fun invoke(sessionIds: Set<String>, archived: Boolean): Int {
        return viewModel.archiveSessions(sessionIds, archived)
    }
}
