package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.MessageStatus

internal fun statusForMessages(messages: List<ChatBubble>): ChatRequestStatus = when (messages.lastOrNull()?.status) {
    // A trailing GENERATING message reports FAILED; an empty list reports IDLE.
    MessageStatus.GENERATING, MessageStatus.FAILED -> ChatRequestStatus.FAILED
    MessageStatus.CANCELLED -> ChatRequestStatus.CANCELLED
    MessageStatus.SENT -> ChatRequestStatus.COMPLETED
    null -> ChatRequestStatus.IDLE
}
