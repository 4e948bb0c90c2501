/*
 * Finds literal, case-insensitive occurrences of a query in chat messages and builds one result
 * per matching message. searchConversation trims the query and can keep only one role. It counts
 * non-overlapping hits in the message text and in attachment names with literalMatchCount, and
 * builds a snippet with searchPreview. literalMatchRanges uses the same scan to return where each
 * hit sits.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.MessageRole

/** Case-insensitive literal search across chat text and attachment names. */
internal fun searchConversation(
    messages: List<ChatBubble>,
    query: String,
    role: MessageRole? = null
): List<ConversationSearchResult> {
    val needle = query.trim()
    // A blank or whitespace-only query yields no results rather than matching every message.
    if (needle.isEmpty()) return emptyList()
    // messageIndex is the position in the full input list, not in the role-filtered one.
    return messages.mapIndexedNotNull { index, message ->
        if (role != null && message.role != role) return@mapIndexedNotNull null
        val textHits = literalMatchCount(message.text, needle)
        val attachmentHits = message.attachments
            .map { it.name }
            .filter { it.contains(needle, ignoreCase = true) }
        if (textHits == 0 && attachmentHits.isEmpty()) return@mapIndexedNotNull null
        // matchCount adds text hits to every occurrence in each matching name; needle "a" with
        // text "a cat" and file "data.txt" gives 2 + 2 = 4.
        ConversationSearchResult(
            messageIndex = index,
            snippet = searchPreview(message.text, needle),
            matchingAttachmentNames = attachmentHits,
            matchCount = textHits + attachmentHits.sumOf { literalMatchCount(it, needle) }
        )
    }
}

internal fun literalMatchRanges(text: String, query: String): List<IntRange> {
    if (query.isEmpty()) return emptyList()
    val ranges = mutableListOf<IntRange>()
    var cursor = 0
    while (cursor <= text.length - query.length) {
        val start = text.indexOf(query, startIndex = cursor, ignoreCase = true)
        if (start < 0) break
        ranges += start until start + query.length
        // Resuming after the whole match keeps hits non-overlapping: "aa" in "aaaa" gives 0..1 and
        // 2..3.
        cursor = start + query.length
    }
    return ranges
}

private fun literalMatchCount(text: String, query: String): Int {
    var count = 0
    var cursor = 0
    while (cursor <= text.length - query.length) {
        val index = text.indexOf(query, startIndex = cursor, ignoreCase = true)
        if (index < 0) break
        count++
        cursor = index + query.length
    }
    return count
}

private fun searchPreview(source: String, query: String): String {
    // When only an attachment matched, indexOf gives -1, which is clamped to 0, so the preview
    // starts at the text's beginning; the window spans 52 chars before the hit and 100 after.
    val firstMatch = source.indexOf(query, ignoreCase = true).coerceAtLeast(0)
    val start = (firstMatch - 52).coerceAtLeast(0)
    val end = (firstMatch + query.length + 100).coerceAtMost(source.length)
    // Widen the window so a surrogate pair is never cut in half.
    val safeStart = if (start < source.length && start > 0 && source[start].isLowSurrogate()) {
        start - 1
    } else {
        start
    }
    val safeEnd = if (end > 0 && end < source.length && source[end - 1].isHighSurrogate()) {
        end + 1
    } else {
        end
    }
    val prefix = if (safeStart > 0) "…" else ""
    val suffix = if (safeEnd < source.length) "…" else ""
    return "$prefix${source.substring(safeStart, safeEnd)}$suffix"
}
