/*
 * Adapts batch deletion on the view model to a (Set<String>) -> Int function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 批量删除会话。 */
internal class DeleteSessionsAction(private val viewModel: ChatViewModel) : (Set<String>) -> Int {
    /**
     * The Int from deleteSessions is returned as is.
     */
    override fun invoke(sessionIds: Set<String>): Int {
        return viewModel.deleteSessions(sessionIds)
    }
}
