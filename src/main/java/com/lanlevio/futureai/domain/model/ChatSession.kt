package com.lanlevio.futureai.domain.model

import java.time.Instant

/**
 * 一个对话会话的元数据。sourceSessionId / sourceSessionTitle / sourceMessageIndex 记录分支来源；
 * 不是分支时为 null。
 */
data class ChatSession(
    val id: String,
    val title: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val modelProfileId: String? = null,
    val systemInstruction: String = "",
    val reasoningEffort: String = "",
    val serviceTier: String = "",
    val contextBudgetPercent: Int = 100,
    val sourceSessionId: String? = null,
    val sourceSessionTitle: String? = null,
    val sourceMessageIndex: Int? = null,
)
