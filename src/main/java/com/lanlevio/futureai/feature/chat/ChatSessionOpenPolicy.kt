package com.lanlevio.futureai.feature.chat

internal object ChatSessionOpenPolicy {
    const val PREFERENCES_NAME = "chat_session_lifecycle"
    const val LAST_OPENED_AT_KEY = "last_opened_at_ms"
    const val FRESH_CHAT_INTERVAL_MS = 60_000L

    fun shouldStartFresh(previousOpenAtMs: Long, currentOpenAtMs: Long): Boolean {
        // A missing previous time, or a clock that didn't move forward, keeps the current chat.
        if (previousOpenAtMs <= 0L || currentOpenAtMs <= previousOpenAtMs) return false
        return currentOpenAtMs - previousOpenAtMs > FRESH_CHAT_INTERVAL_MS
    }
}
