/*
 * Stores a request status per session and copies it into state, ignoring statuses from requests
 * that are no longer current.
 */
package com.lanlevio.futureai.feature.chat

internal fun ChatViewModel.applyRequestStatus(requestId: Long, sessionId: String, status: ChatRequestStatus) {
    if (isCurrentRequest(requestId = requestId, sessionId = sessionId)) {
        requestStatusBySession[sessionId] = status
        setState(_state.copy(status = status))
    }
}
