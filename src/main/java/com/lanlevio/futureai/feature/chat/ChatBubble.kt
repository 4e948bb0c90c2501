package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.ChatAttachment
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.model.MessageStatus

/**
 * One message of a conversation as the chat page shows it and the session file stores it.
 * modelLabel names the provider and model that wrote an assistant reply ("服务商 / 模型").
 */
data class ChatBubble(
    val role: MessageRole,
    val text: String,
    val status: MessageStatus = MessageStatus.SENT,
    val attachments: List<ChatAttachment> = emptyList(),
    val modelLabel: String? = null,
    val isBookmarked: Boolean = false,
)

/** The provider-facing form of a bubble. */
internal fun ChatBubble.toChatMessage(): ChatMessage = ChatMessage(role = role, content = text, attachments = attachments)
