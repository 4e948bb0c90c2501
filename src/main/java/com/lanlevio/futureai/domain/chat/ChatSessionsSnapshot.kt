package com.lanlevio.futureai.domain.chat

import com.lanlevio.futureai.domain.model.ChatAttachment
import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.feature.chat.ChatBubble

/** 一个会话未发送的草稿：文字与已选附件。 */
data class ChatDraft(
    val text: String = "",
    val attachments: List<ChatAttachment> = emptyList(),
)

/** 一个会话及其消息与草稿，作为一个整体保存。 */
data class ChatSessionData(
    val session: ChatSession,
    val messages: List<ChatBubble> = emptyList(),
    val draft: ChatDraft = ChatDraft(),
)

/**
 * 全部会话的快照。activeSessionId 为 null 表示没有当前会话；非 null 时必须是 sessions 中的一个 id。
 */
data class ChatSessionsSnapshot(
    val activeSessionId: String?,
    val sessions: List<ChatSessionData>,
)

/** [ChatSessionsRepository.load] 的结果。 */
sealed class ChatSessionsLoad {
    /** 读到了快照；recoveredFromBackup 表示正式文件不可读，快照来自备份。 */
    data class Loaded(
        val snapshot: ChatSessionsSnapshot,
        val recoveredFromBackup: Boolean = false,
    ) : ChatSessionsLoad()

    /** 还没有保存过任何会话（首次运行）。 */
    data object Empty : ChatSessionsLoad()

    /** 有会话文件但都读不出来；调用方不应再覆盖保存，以免丢失原数据。 */
    data class Failed(val message: String) : ChatSessionsLoad()
}
