/*
 * Keeps a list of usage records as one JSON file and recovers it from sidecar copies when the main
 * file cannot be parsed. Each public call holds the mutex and does its file work on the IO
 * dispatcher, so reads and rewrites through one instance never interleave. Append reads the
 * current snapshot, which may restore a sidecar copy, then rewrites the whole file, while clear
 * rewrites it with no records. Writes go to a .tmp file first, the old ledger is moved to .bak,
 * and the result is decoded again before the call returns.
 */
package com.lanlevio.futureai.data.usage

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageRepository
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FileUsageRepository(private val file: File) : UsageRepository {
    /**
     * This lock is private to the instance, so a second instance or another process using the same
     * file is not serialized by it.
     */
    private val mutex = Mutex()

    override suspend fun load(): UsageSnapshot = mutex.withLock {
        withContext(Dispatchers.IO) {
            readRecoverableSnapshot()
        }
    }

    override suspend fun append(record: UsageRecord) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // Reading first throws on an unreadable ledger before anything is written, and may
                // put a readable .tmp or .bak copy back under the main name.
                val snapshot = readRecoverableSnapshot()
                writeSnapshot(
                    records = snapshot.records + record,
                    allowReplacingUnreadableLedger = false
                )
            }
        }
    }

    override suspend fun clear() {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // There is no read first, so clear works even when every copy is unreadable.
                writeSnapshot(emptyList(), allowReplacingUnreadableLedger = true)
            }
        }
    }

    // Tries the ledger, then its temp and backup copies; a readable copy is restored as the ledger.
    private fun readRecoverableSnapshot(): UsageSnapshot {
        // The list order sets the priority: the main ledger, then .tmp, then .bak. Copies that
        // fail to decode are skipped.
        val candidates = listOf(file, tempFile(), backupFile())
            .filter { it.exists() }
        for (candidate in candidates) {
            val snapshot = runCatching { decode(candidate) }.getOrNull() ?: continue
            // If this restore throws, the exception propagates and the next candidate is not
            // tried.
            if (candidate != file) restoreCandidate(candidate)
            return snapshot
        }
        // Files exist but none decode, so this throws instead of returning an empty snapshot that
        // a following append would write over them.
        if (candidates.isNotEmpty()) {
            throw IOException("Usage ledger is unreadable; original files were preserved")
        }
        return UsageSnapshot()
    }

    private fun restoreCandidate(candidate: File) {
        file.parentFile?.mkdirs()
        val restore = File(file.parentFile, "${file.name}.restore")
        val corrupt = File(file.parentFile, "${file.name}.corrupt")
        // The copy is checked as .restore before the main file is touched, so a failure here
        // leaves the ledger as it was.
        candidate.copyTo(restore, overwrite = true)
        runCatching { decode(restore) }.onFailure {
            restore.delete()
            throw IOException("Recovered usage copy failed validation")
        }
        if (file.exists()) {
            // Only the first damaged ledger is kept as .corrupt; later damaged versions are
            // deleted without a copy.
            if (!corrupt.exists()) file.copyTo(corrupt)
            if (!file.delete()) throw IOException("Unable to replace damaged usage ledger")
        }
        // The candidate was copied, not moved, so if this rename fails it is still on disk for the
        // next read.
        if (!restore.renameTo(file)) throw IOException("Unable to restore usage ledger")
    }

    // Writes to a temp file, keeps the previous ledger as backup, then swaps and validates.
    private fun writeSnapshot(
        records: List<UsageRecord>,
        allowReplacingUnreadableLedger: Boolean
    ) {
        file.parentFile?.mkdirs()
        val temp = tempFile()
        val backup = backupFile()
        val encoded = encode(records)

        // Syncing the descriptor puts the new bytes on disk before any rename depends on them.
        FileOutputStream(temp, false).use { out ->
            out.write(encoded.toByteArray())
            out.fd.sync()
        }

        if (file.exists()) {
            // Without this check a damaged ledger would be rotated into .bak below and replace the
            // last good backup.
            if (runCatching { decode(file) }.isFailure) {
                if (allowReplacingUnreadableLedger) {
                    val corrupt = File(file.parentFile, "${file.name}.corrupt")
                    if (!corrupt.exists()) file.copyTo(corrupt)
                    if (!file.delete()) throw IOException("Unable to clear damaged usage ledger")
                } else {
                    // Only a failed recovery aborts here; the temp file is deleted so a later read
                    // does not take it as a candidate.
                    val original = runCatching { readRecoverableSnapshot() }.exceptionOrNull()
                    if (original != null) {
                        temp.delete()
                        throw IOException("Usage ledger is unreadable; refusing to replace it", original)
                    }
                }
            }
            // This is checked again because the branch above may have deleted the ledger.
            if (file.exists()) {
                if (backup.exists() && !backup.delete()) throw IOException("Unable to rotate usage backup")
                if (!file.renameTo(backup)) throw IOException("Unable to back up usage ledger")
            }
        }
        // If the ledger was already moved to .bak, it is moved back so some ledger stays under the
        // main name.
        if (!temp.renameTo(file)) {
            if (!file.exists() && backup.exists()) backup.renameTo(file)
            throw IOException("Unable to update usage ledger")
        }
        // This decodes what actually landed on disk; on failure the previous ledger comes back
        // from .bak.
        if (runCatching { decode(file) }.isFailure) {
            file.delete()
            if (backup.exists()) backup.renameTo(file)
            throw IOException("Updated usage ledger failed validation")
        }
        // After a clear, the backup still holds the old records, so it is removed to keep a later
        // recovery from bringing them back.
        if (allowReplacingUnreadableLedger && backup.exists() && !backup.delete()) {
            throw IOException("Usage was cleared, but the previous backup could not be removed")
        }
    }

    private fun decode(source: File): UsageSnapshot {
        val root = JsonMini.parse(source.readText()).asObject()?.entries
            ?: error("Invalid usage ledger")
        // A ledger without a records array is rejected rather than read as empty.
        val records = root["records"]?.asArray()?.items ?: error("Missing usage records")
        return UsageSnapshot(
            records = records.map { value ->
                val item = value.asObject()?.entries ?: error("Invalid usage entry")
                UsageRecord(
                    profileId = item["profileId"]?.asString(),
                    providerName = item.string("providerName"),
                    model = item.string("model"),
                    durationMs = item.number("durationMs").toLong(),
                    errorType = item["errorType"]?.asString(),
                    promptTokens = item.numberOrNull("promptTokens"),
                    completionTokens = item.numberOrNull("completionTokens"),
                    recordedAt = item.string("recordedAt"),
                    sessionId = item["sessionId"]?.asString(),
                    taskId = item["taskId"]?.asString(),
                    taskStepId = item["taskStepId"]?.asString()
                )
            }
        )
    }

    private fun encode(records: List<UsageRecord>): String {
        fun nullableString(value: String?) = value?.let(JsonMini::quote) ?: "null"
        fun nullableNumber(value: Int?) = value?.toString() ?: "null"
        // With no records this yields {"records":[]}, which decode reads as an empty list;
        // nullable fields are written as explicit nulls.
        return records.joinToString(separator = ",", prefix = """{"records":[""", postfix = "]}") { record ->
            listOf(
                "\"profileId\":${nullableString(record.profileId)}",
                "\"providerName\":${JsonMini.quote(record.providerName)}",
                "\"model\":${JsonMini.quote(record.model)}",
                "\"durationMs\":${record.durationMs}",
                "\"errorType\":${nullableString(record.errorType)}",
                "\"promptTokens\":${nullableNumber(record.promptTokens)}",
                "\"completionTokens\":${nullableNumber(record.completionTokens)}",
                "\"recordedAt\":${JsonMini.quote(record.recordedAt)}",
                "\"sessionId\":${nullableString(record.sessionId)}",
                "\"taskId\":${nullableString(record.taskId)}",
                "\"taskStepId\":${nullableString(record.taskStepId)}"
            ).joinToString(",", prefix = "{", postfix = "}")
        }
    }

    private fun tempFile(): File = File(file.parentFile, "${file.name}.tmp")

    private fun backupFile(): File = File(file.parentFile, "${file.name}.bak")

    private fun Map<String, JsonValue>.string(key: String): String =
        this[key]?.asString() ?: error("Missing usage field")

    private fun Map<String, JsonValue>.number(key: String): Double =
        (this[key] as? JsonValue.JNumber)?.value ?: error("Missing usage number")

    /**
     * A token count that is absent or not a number reads as null, and a fractional one is
     * truncated, so 3.7 becomes 3.
     */
    private fun Map<String, JsonValue>.numberOrNull(key: String): Int? =
        (this[key] as? JsonValue.JNumber)?.value?.toInt()
}
