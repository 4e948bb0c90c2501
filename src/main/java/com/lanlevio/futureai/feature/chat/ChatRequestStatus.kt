package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.ai.AiRequestPhase

/** State of the newest request of a chat session. */
enum class ChatRequestStatus {
    IDLE,
    REQUESTING,
    RECEIVING_REPLY,
    COMPLETED,
    FAILED,
    CANCELLED;

    /** True while a request is in flight. */
    val isActive: Boolean get() = this == REQUESTING || this == RECEIVING_REPLY
}

internal fun AiRequestPhase.toChatRequestStatus(): ChatRequestStatus = when (this) {
    AiRequestPhase.REQUESTING -> ChatRequestStatus.REQUESTING
    else -> ChatRequestStatus.RECEIVING_REPLY
}
