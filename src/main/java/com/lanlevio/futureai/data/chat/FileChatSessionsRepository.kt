/*
 * Loads and saves the chat session list as one JSON document, with one mutex and the IO dispatcher
 * around both calls. load tries a fixed sequence of candidate files and returns the first one that
 * decodes completely, flagging whether it was not the main file. Decoding is strict: a missing
 * required field, a bad timestamp or an unknown enum name throws and discards that whole
 * candidate. encodeMessages and encodeAttachments write the JSON that decodeMessage and
 * decodeAttachment read.
 */
package com.lanlevio.futureai.data.chat

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.chat.ChatDraft
import com.lanlevio.futureai.domain.chat.ChatSessionData
import com.lanlevio.futureai.domain.chat.ChatSessionsLoad
import com.lanlevio.futureai.domain.chat.ChatSessionsRepository
import com.lanlevio.futureai.domain.chat.ChatSessionsSnapshot
import com.lanlevio.futureai.domain.model.ChatAttachment
import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.model.MessageStatus
import com.lanlevio.futureai.feature.chat.ChatBubble
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps all chat sessions in one JSON file (format version 2). [saveSnapshot] writes it through a
 * `.tmp` file and keeps the previous file as `.bak` while swapping; [load] reads the file, then the
 * backup, then the newest `.recovered-*.bak` copy.
 */
class FileChatSessionsRepository(internal val file: File) : ChatSessionsRepository {
    internal val backup: File = File(file.parentFile, "${file.name}.bak")
    private val mutex = Mutex()

    /**
     * Shares the mutex with save, so within this instance a load never overlaps a save.
     */
    override suspend fun load(): ChatSessionsLoad = mutex.withLock {
        withContext(Dispatchers.IO) { readSnapshot() }
    }

    override suspend fun save(snapshot: ChatSessionsSnapshot): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) { saveSnapshot(snapshot) }
    }

    private fun readSnapshot(): ChatSessionsLoad {
        val recovered = file.parentFile
            ?.listFiles { candidate -> candidate.name.startsWith("${file.name}.recovered-") && candidate.name.endsWith(".bak") }
            .orEmpty()
            .sortedWith(NewestModifiedFirst())
        val candidates = (listOf(file, backup) + recovered).filter { it.exists() }
        // No file at all gives Empty, a fresh start, which differs from Failed, where files exist
        // but none decodes.
        if (candidates.isEmpty()) return ChatSessionsLoad.Empty
        var firstError: Throwable? = null
        for (candidate in candidates) {
            // Example: if the main file has a bad createdAt but the backup decodes, the result is
            // Loaded from the backup with recoveredFromBackup true.
            val snapshot = runCatching { decodeSnapshot(candidate.readText()) }
                .onFailure { if (firstError == null) firstError = it }
                .getOrNull() ?: continue
            return ChatSessionsLoad.Loaded(snapshot, recoveredFromBackup = candidate != file)
        }
        // The message comes from the first failing candidate, usually the main file.
        return ChatSessionsLoad.Failed(firstError?.message ?: "会话文件无法解析")
    }

    /**
     * Every field is written, a null modelLabel as the literal null, so decodeMessage always finds
     * role.
     */
    internal fun encodeMessages(messages: List<ChatBubble>): String =
        messages.joinToString(",", "[", "]") { message ->
            listOf(
                """"role":${JsonMini.quote(message.role.name)}""",
                """"text":${JsonMini.quote(message.text)}""",
                """"status":${JsonMini.quote(message.status.name)}""",
                """"modelLabel":${message.modelLabel?.let { JsonMini.quote(it) } ?: "null"}""",
                """"isBookmarked":${message.isBookmarked}""",
                """"attachments":${encodeAttachments(message.attachments)}""",
            ).joinToString(",", "{", "}")
        }

    internal fun encodeAttachments(attachments: List<ChatAttachment>): String =
        attachments.joinToString(",", "[", "]") { attachment ->
            listOf(
                """"name":${JsonMini.quote(attachment.name)}""",
                """"mimeType":${JsonMini.quote(attachment.mimeType)}""",
                """"localPath":${JsonMini.quote(attachment.localPath)}""",
                """"textContent":${JsonMini.quote(attachment.textContent)}""",
            ).joinToString(",", "{", "}")
        }

    private fun decodeSnapshot(text: String): ChatSessionsSnapshot {
        val root = JsonMini.parse(text).asObject()?.entries ?: error("会话文件格式无效")
        // Anything that does not read as "2" through asString rejects this candidate and lets load
        // try the next one.
        require(root["version"]?.asString() == "2") { "会话文件版本不受支持" }
        // One bad session fails the whole file instead of being skipped.
        val sessions = root["sessions"]?.asArray()?.items?.map { decodeSession(it) } ?: error("会话列表缺失")
        // An empty string stands for "no active session".
        val activeId = root["activeSessionId"]?.asString()?.takeIf { it.isNotEmpty() }
            ?.takeIf { id -> sessions.any { it.session.id == id } }
        // activeId is null when it names no decoded session, so the snapshot never points at a
        // missing one.
        return ChatSessionsSnapshot(activeId, sessions)
    }

    private fun decodeSession(value: JsonValue): ChatSessionData {
        val item = value.asObject()?.entries ?: error("会话记录格式无效")
        fun string(key: String): String = item[key]?.asString() ?: error("会话缺少 $key")
        fun optional(key: String): String? = item[key]?.asString()
        // Instant.parse throws unless the text is an ISO-8601 instant. contextBudgetPercent is
        // truncated to an Int and clamped, so 30 becomes 50, 120 becomes 100 and a missing value
        // becomes 100.
        val session = ChatSession(
            id = string("id"),
            title = string("title"),
            createdAt = Instant.parse(string("createdAt")),
            updatedAt = Instant.parse(string("updatedAt")),
            isPinned = item["isPinned"].asBoolean(),
            isArchived = item["isArchived"].asBoolean(),
            modelProfileId = optional("modelProfileId"),
            systemInstruction = optional("systemInstruction").orEmpty(),
            reasoningEffort = optional("reasoningEffort").orEmpty(),
            serviceTier = optional("serviceTier").orEmpty(),
            contextBudgetPercent = item["contextBudgetPercent"].asInt()?.coerceIn(50, 100) ?: 100,
            sourceSessionId = optional("sourceSessionId"),
            sourceSessionTitle = optional("sourceSessionTitle"),
            sourceMessageIndex = item["sourceMessageIndex"].asInt(),
        )
        // A missing messages array is an empty conversation, but one undecodable message fails the
        // session.
        val messages = item["messages"]?.asArray()?.items.orEmpty().map { decodeMessage(it) }
        val draft = item["draft"]?.asObject()?.entries
        return ChatSessionData(
            session = session,
            messages = messages,
            draft = ChatDraft(
                text = draft?.get("text")?.asString().orEmpty(),
                attachments = draft?.get("attachments")?.asArray()?.items.orEmpty().map { decodeAttachment(it) },
            ),
        )
    }

    private fun decodeMessage(value: JsonValue): ChatBubble {
        val item = value.asObject()?.entries ?: error("消息记录格式无效")
        // valueOf throws on an unknown role or status name, which fails the file; a missing status
        // defaults to SENT.
        return ChatBubble(
            role = MessageRole.valueOf(item["role"]?.asString() ?: error("消息缺少角色")),
            text = item["text"]?.asString().orEmpty(),
            status = item["status"]?.asString()?.let { MessageStatus.valueOf(it) } ?: MessageStatus.SENT,
            attachments = item["attachments"]?.asArray()?.items.orEmpty().map { decodeAttachment(it) },
            modelLabel = item["modelLabel"]?.asString(),
            isBookmarked = item["isBookmarked"].asBoolean(),
        )
    }

    private fun decodeAttachment(value: JsonValue): ChatAttachment {
        // Attachment fields are lenient and default to empty strings; only a non-object entry
        // throws.
        val item = value.asObject()?.entries ?: error("附件记录格式无效")
        return ChatAttachment(
            name = item["name"]?.asString().orEmpty(),
            mimeType = item["mimeType"]?.asString().orEmpty(),
            localPath = item["localPath"]?.asString().orEmpty(),
            textContent = item["textContent"]?.asString().orEmpty(),
        )
    }

    /**
     * Anything but a JSON boolean, including absence, reads as false.
     */
    private fun JsonValue?.asBoolean(): Boolean = (this as? JsonValue.JBool)?.value ?: false

    /**
     * Fractional numbers are truncated, so 75.9 gives 75; non-numbers give null.
     */
    private fun JsonValue?.asInt(): Int? = (this as? JsonValue.JNumber)?.value?.toInt()
}
