/*
 * Returns the search hits for a query and an optional role filter by delegating to
 * searchConversation.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.MessageRole

private suspend fun searchResults(
    messages: List<ChatBubble>,
    query: String,
    role: MessageRole?,
): List<ConversationSearchResult> = searchConversation(messages, query, role)
