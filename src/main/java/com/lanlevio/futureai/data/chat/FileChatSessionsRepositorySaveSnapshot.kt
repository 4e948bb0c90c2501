/*
 * Saves a chat sessions snapshot as hand-built JSON, writing it to a temporary file and then
 * swapping it in with renames that keep a backup. saveSnapshot checks the snapshot, calls
 * encodeSession for each session, and turns any exception into a false result instead of throwing.
 * encodeSession limits some fields before writing them.
 */
package com.lanlevio.futureai.data.chat

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.domain.chat.ChatSessionData
import com.lanlevio.futureai.domain.chat.ChatSessionsSnapshot
import java.io.File
import java.util.UUID

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
internal fun FileChatSessionsRepository.saveSnapshot(snapshot: ChatSessionsSnapshot): Boolean {
    return try {
        // Duplicate session ids fail this require, so the save returns false.
        require(snapshot.sessions.map { it.session.id }.toSet().size == snapshot.sessions.size)
        // A non-null active id must match one of the sessions.
        require(snapshot.activeSessionId.let { it == null || snapshot.sessions.any { s -> s.session.id == it } })
        val text = """{"version":"2","activeSessionId":${JsonMini.quote(snapshot.activeSessionId.orEmpty())},"sessions":[${snapshot.sessions.joinToString(",") { encodeSession(it) }}]}"""
        file.parentFile?.mkdirs()
        // The temp file is placed beside the target so each rename stays in the same directory.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(text)
        // A leftover backup from an interrupted save is kept under a unique name before being replaced.
        if (backup.exists()) {
            val preserved = File(file.parentFile, "${file.name}.recovered-${UUID.randomUUID()}.bak")
            backup.copyTo(preserved)
            check(backup.delete()) { "Could not preserve backup" }
        }
        val hadSnapshot = file.exists()
        if (hadSnapshot) check(file.renameTo(backup)) { "Backup failed" }
        // If the swap fails, the old snapshot is moved back from the backup before the error.
        if (!temp.renameTo(file)) {
            if (hadSnapshot) backup.renameTo(file)
            error("Replace failed")
        }
        // The backup is removed only after the new file is in place.
        backup.delete()
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Builds one session object. systemInstruction is cut to 10000 characters, and
 * contextBudgetPercent is clamped to 50..100, so 120 is written as 100.
 */
private fun FileChatSessionsRepository.encodeSession(data: ChatSessionData): String {
    val s = data.session
    val fields = listOf(
        """"id":${JsonMini.quote(s.id)}""", """"title":${JsonMini.quote(s.title)}""",
        """"createdAt":${JsonMini.quote(s.createdAt.toString())}""", """"updatedAt":${JsonMini.quote(s.updatedAt.toString())}""",
        """"isPinned":${s.isPinned},"isArchived":${s.isArchived}""",
        """"modelProfileId":${s.modelProfileId?.let { JsonMini.quote(it) } ?: "null"}""",
        """"systemInstruction":${JsonMini.quote(s.systemInstruction.take(10000))}""",
        """"reasoningEffort":${JsonMini.quote(s.reasoningEffort)}""", """"serviceTier":${JsonMini.quote(s.serviceTier)}""",
        """"contextBudgetPercent":${s.contextBudgetPercent.coerceIn(50, 100)}""",
        """"sourceSessionId":${s.sourceSessionId?.let { JsonMini.quote(it) } ?: "null"}""",
        """"sourceSessionTitle":${s.sourceSessionTitle?.let { JsonMini.quote(it) } ?: "null"}""",
        """"sourceMessageIndex":${s.sourceMessageIndex ?: "null"}""",
        """"messages":${encodeMessages(data.messages)}""",
        """"draft":{"text":${JsonMini.quote(data.draft.text)},"attachments":${encodeAttachments(data.draft.attachments)}}"""
    )
    return "{${fields.joinToString(",")}}"
}
