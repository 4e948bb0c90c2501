/*
 * Helpers for the session list: title filtering, sorting, single and bulk selection, and text
 * snippets for search hits. The selection helpers return new sets and never add or remove the
 * active session id. sortAndFilterSessions sorts before it filters, so results keep pinned-first,
 * newest-first order. It also keeps any session whose id a separate content search put in
 * contentMatches.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.ChatSession

internal fun filterSessions(sessions: List<ChatSession>, query: String): List<ChatSession> {
    val normalized = query.trim()
    // A blank query returns the input list itself, unfiltered.
    if (normalized.isEmpty()) return sessions
    return sessions.filter { it.title.contains(normalized, ignoreCase = true) }
}

internal fun toggleSessionSelection(
    selectedIds: Set<String>,
    sessionId: String,
    activeSessionId: String
): Set<String> {
    // The active session can't be toggled; the set comes back unchanged.
    if (sessionId == activeSessionId) return selectedIds
    return if (sessionId in selectedIds) selectedIds - sessionId else selectedIds + sessionId
}

internal fun toggleVisibleSessionSelection(
    selectedIds: Set<String>,
    visibleSessions: List<ChatSession>,
    activeSessionId: String
): Set<String> {
    val activeVisibleSelectableIds = visibleSessions
        .asSequence()
        .map { it.id }
        .filter { it != activeSessionId }
        .toSet()
    // When nothing is visible, or only the active session is, the selection stays as it is.
    if (activeVisibleSelectableIds.isEmpty()) return selectedIds
    // Works as select-all or deselect-all: visible ids are removed only when every one is already
    // selected, and ids selected outside the visible list are kept either way.
    return if (selectedIds.containsAll(activeVisibleSelectableIds)) {
        selectedIds - activeVisibleSelectableIds
    } else {
        selectedIds + activeVisibleSelectableIds
    }
}

internal fun sortAndFilterSessions(
    sessions: List<ChatSession>,
    query: String,
    sortOrder: SessionSortOrder,
    contentMatches: Set<String> = emptySet()
): List<ChatSession> {
    // compareBy puts false before true, so negating isPinned puts pinned sessions first; within
    // each group the chosen timestamp sorts newest first.
    val ordered = sessions.sortedWith(
        compareBy<ChatSession> { !it.isPinned }
            .thenByDescending {
                if (sortOrder == SessionSortOrder.RECENT_ACTIVITY) it.updatedAt else it.createdAt
            }
    )
    if (query.isBlank()) return ordered
    val normalized = query.trim()
    return ordered.filter { session ->
        session.title.contains(normalized, ignoreCase = true) || session.id in contentMatches
    }
}

internal fun searchSnippet(text: String, query: String): String? {
    val needle = query.trim()
    if (needle.isEmpty()) return null
    // Whitespace runs collapse to one space before the search, so offsets refer to the cleaned
    // text.
    val clean = text.replace(Regex("\\s+"), " ").trim()
    val start = clean.indexOf(needle, ignoreCase = true)
    if (start < 0) return null
    // The window holds 25 chars before the hit and 30 after; a 4-char hit at 10 in 100 chars gives
    // 0..44 with only a trailing ellipsis.
    val rawFrom = (start - 25).coerceAtLeast(0)
    val rawTo = (start + needle.length + 30).coerceAtMost(clean.length)
    // Widen the window so a surrogate pair is never cut in half.
    val from = if (rawFrom > 0 && clean[rawFrom].isLowSurrogate() && clean[rawFrom - 1].isHighSurrogate()) {
        rawFrom - 1
    } else {
        rawFrom
    }
    val to = if (
        rawTo < clean.length &&
        rawTo > 0 &&
        clean[rawTo - 1].isHighSurrogate() &&
        clean[rawTo].isLowSurrogate()
    ) {
        rawTo + 1
    } else {
        rawTo
    }
    val prefix = if (from > 0) "…" else ""
    val suffix = if (to < clean.length) "…" else ""
    return prefix + clean.substring(from, to) + suffix
}
