package com.lanlevio.futureai.domain.model

/** 消息的发送方。SYSTEM 消息不进入对话轮次，各协议把它并入系统指令。 */
enum class MessageRole { USER, ASSISTANT, SYSTEM }

/** 一条消息在界面上的状态。 */
enum class MessageStatus { GENERATING, FAILED, CANCELLED, SENT }

/**
 * 随消息发送的附件。图片从 [localPath] 读出并按协议内联；其他文件只发送已提取的 [textContent]
 * （为空时不发送）。
 */
data class ChatAttachment(
    val name: String,
    val mimeType: String,
    val localPath: String,
    val textContent: String = "",
)

/** 发给服务商的一条对话消息。 */
data class ChatMessage(
    val role: MessageRole,
    val content: String,
    val attachments: List<ChatAttachment> = emptyList(),
)
