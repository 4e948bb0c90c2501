/*
 * Decides whether reopening the chat should start a new conversation. recordChatOpened reads the
 * previous open time from private shared preferences, writes the new time, and hands both times to
 * shouldStartFresh.
 */
package com.lanlevio.futureai.feature.chat

import android.content.Context

internal object ChatSessionOpenPolicy {
    const val PREFERENCES_NAME = "chat_session_lifecycle"
    const val LAST_OPENED_AT_KEY = "last_opened_at_ms"
    const val FRESH_CHAT_INTERVAL_MS = 60_000L

    fun shouldStartFresh(previousOpenAtMs: Long, currentOpenAtMs: Long): Boolean {
        // With no stored time (0 on first launch) or a clock that has not moved forward, the
        // current chat is kept.
        if (previousOpenAtMs <= 0L || currentOpenAtMs <= previousOpenAtMs) return false
        // The gap must be strictly more than 60 s, e.g. previous 1 000 and current 61 000 give
        // exactly 60 000, which returns false.
        return currentOpenAtMs - previousOpenAtMs > FRESH_CHAT_INTERVAL_MS
    }
}

/** Stores [nowMs] as the last open time and tells whether the chat should start fresh. */
internal fun recordChatOpened(context: Context, nowMs: Long): Boolean {
    val preferences = context.getSharedPreferences(ChatSessionOpenPolicy.PREFERENCES_NAME, Context.MODE_PRIVATE)
    val previous = preferences.getLong(ChatSessionOpenPolicy.LAST_OPENED_AT_KEY, 0L)
    // The new time is written before the decision, so the next open is measured from this one.
    preferences.edit().putLong(ChatSessionOpenPolicy.LAST_OPENED_AT_KEY, nowMs).apply()
    return ChatSessionOpenPolicy.shouldStartFresh(previous, nowMs)
}
