/*
 * Adapts content search on the view model to a (String) -> Map<String, String> function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 搜索所有会话内容。 */
internal class SearchSessionContentAction(private val viewModel: ChatViewModel) : (String) -> Map<String, String> {
    /**
     * The query and the resulting map pass through unchanged.
     */
    override fun invoke(query: String): Map<String, String> {
        return viewModel.searchSessionContent(query)
    }
}
