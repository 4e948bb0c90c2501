/*
 * Appends a streamed assistant delta only while its request and session are still current, so
 * stale deltas are dropped.
 */
package com.lanlevio.futureai.feature.chat

internal fun ChatViewModel.appendCurrentAssistantDelta(
    requestId: Long,
    sessionId: String,
    assistantIndex: Int?,
    delta: String,
) {
    if (isCurrentRequest(requestId = requestId, sessionId = sessionId)) {
        appendAssistantDelta(assistantIndex = assistantIndex, delta = delta)
    }
}
