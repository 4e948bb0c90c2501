/*
 * Sorts sessions by updatedAt descending, because passing b before a to compareValues reverses the
 * ascending order.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.chat.ChatSessionData

private class SessionUpdatedDescendingB : Comparator<ChatSessionData> {
    override fun compare(a: ChatSessionData, b: ChatSessionData): Int = compareValues(
        b.session.updatedAt,
        a.session.updatedAt,
    )
}
