package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.ChatAttachment
import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.model.MessageStatus

/**
 * What the chat page shows: the sessions of the drawer, the active session's messages and draft,
 * the request status, the notice line and the model picker's choices.
 */
data class ChatUiState(
    val sessions: List<ChatSession> = emptyList(),
    val activeSessionId: String = "",
    val messages: List<ChatBubble> = emptyList(),
    val input: String = "",
    val attachments: List<ChatAttachment> = emptyList(),
    /** Session id → one-line preview of its unsent draft text. */
    val draftPreviews: Map<String, String> = emptyMap(),
    val status: ChatRequestStatus = ChatRequestStatus.IDLE,
    val notice: String? = null,
    val modelChoices: List<ChatModelChoice> = emptyList(),
    /** Model choice of the active session (or [AUTOMATIC_MODEL_ID]); null when none is chosen. */
    val selectedModelId: String? = null,
    /** Model choice for the next message only; cleared when that message is sent. */
    val nextMessageModelId: String? = null,
    val reasoningEffort: String = "",
    val serviceTier: String = "",
    val contextBudgetPercent: Int = 100,
    val contextDetails: ContextUsageDetails? = null,
    val systemInstruction: String = "",
    /** Bookmarked messages of every session, in session order. */
    val savedMessages: List<SavedMessageEntry> = emptyList(),
    /** True until the saved sessions have been read. */
    val isLoading: Boolean = true,
) {
    val isBusy: Boolean get() = status.isActive

    val activeSession: ChatSession? get() = sessions.firstOrNull { it.id == activeSessionId }

    /**
     * Index of the user message whose reply failed or was stopped (the retry button sits there),
     * or -1.
     */
    val retryUserIndex: Int
        get() {
            if (isBusy) return -1
            val last = messages.lastOrNull() ?: return -1
            val index = when {
                last.role == MessageRole.USER -> messages.lastIndex
                last.status == MessageStatus.FAILED || last.status == MessageStatus.CANCELLED -> messages.lastIndex - 1
                else -> -1
            }
            return index.takeIf { it >= 0 && messages[it].role == MessageRole.USER } ?: -1
        }
}

internal fun statusForMessages(messages: List<ChatBubble>): ChatRequestStatus = when (messages.lastOrNull()?.status) {
    // A trailing GENERATING message reports FAILED; an empty list reports IDLE.
    MessageStatus.GENERATING, MessageStatus.FAILED -> ChatRequestStatus.FAILED
    MessageStatus.CANCELLED -> ChatRequestStatus.CANCELLED
    MessageStatus.SENT -> ChatRequestStatus.COMPLETED
    null -> ChatRequestStatus.IDLE
}
