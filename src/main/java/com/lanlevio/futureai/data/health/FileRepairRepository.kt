/*
 * Saving a record reads the current list, puts the new record in front and writes the list back,
 * so the file is ordered newest first. Each public call takes the same mutex before switching to
 * the IO dispatcher, so loads and writes from one instance never interleave. Any read or parse
 * error makes load return an empty list, and the next save then replaces the file with just the
 * new record.
 */
package com.lanlevio.futureai.data.health

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.health.HealthStatus
import com.lanlevio.futureai.domain.health.RepairOutcome
import com.lanlevio.futureai.domain.health.RepairRecord
import com.lanlevio.futureai.domain.health.RepairRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * File-backed JSON store of repair attempts and outcomes, keeping at most the 100 newest records.
 * Writes go through a temp file and a rename; every read-modify-write runs under a mutex.
 */
class FileRepairRepository(
    private val file: File,
) : RepairRepository {

    private val mutex = Mutex()

    override suspend fun saveRecord(record: RepairRecord) {
        mutex.withLock {
            // With 100 records already stored, the list grows to 101 and take(100) drops the
            // oldest one, which is at the end.
            withContext(Dispatchers.IO) { persist((listOf(record) + load()).take(100)) }
        }
    }

    override suspend fun recordsFor(checkId: String): List<RepairRecord> =
        mutex.withLock { withContext(Dispatchers.IO) { load().filter { it.checkId == checkId } } }

    override suspend fun allRecords(): List<RepairRecord> =
        mutex.withLock { withContext(Dispatchers.IO) { load() } }

    private fun load(): List<RepairRecord> {
        return runCatching {
            // Because runCatching is inline, this return exits load itself, and a missing file
            // reads as an empty list.
            if (!file.isFile) return emptyList()
            val arr = (JsonMini.parse(file.readText()).asObject()?.entries?.get("records")
                as? JsonValue.JArray)?.items.orEmpty()
            // Entries that are not JSON objects are skipped, while missing fields fall back to
            // empty strings, zero or FAILED.
            arr.mapNotNull { it.asObject() }.map { o ->
                RepairRecord(
                    recordId = o["recordId"]?.asString().orEmpty(),
                    repairId = o["repairId"]?.asString().orEmpty(),
                    issueId = o["issueId"]?.asString().orEmpty(),
                    checkId = o["checkId"]?.asString().orEmpty(),
                    attempt = o["attempt"]?.asString()?.toIntOrNull() ?: 0,
                    startedAtMs = o["startedAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                    finishedAtMs = o["finishedAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                    outcome = o["outcome"]?.asString()?.let { enumValueOrNull<RepairOutcome>(it) }
                        ?: RepairOutcome.FAILED,
                    detail = o["detail"]?.asString().orEmpty(),
                    recheckStatus = o["recheckStatus"]?.asString()?.let {
                        // Any name other than the three listed, including OK, maps to OK.
                        when (it) {
                            "UNVERIFIABLE" -> HealthStatus.UNVERIFIABLE
                            "WARNING" -> HealthStatus.WARNING
                            "FAILED" -> HealthStatus.FAILED
                            else -> HealthStatus.OK
                        }
                    },
                    recheckAtMs = o["recheckAtMs"]?.asString()?.toLongOrNull(),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun persist(records: List<RepairRecord>) {
        // Numbers are written as quoted strings, which is why load reads them with asString and
        // then parses them. A null recheck status or time is written as a bare JSON null.
        val json = """{"version":1,"records":[${records.joinToString(",") { r -> """{"recordId":${JsonMini.quote(r.recordId)},"repairId":${JsonMini.quote(r.repairId)},"issueId":${JsonMini.quote(r.issueId)},"checkId":${JsonMini.quote(r.checkId)},"attempt":${JsonMini.quote(r.attempt.toString())},"startedAtMs":${JsonMini.quote(r.startedAtMs.toString())},"finishedAtMs":${JsonMini.quote(r.finishedAtMs.toString())},"outcome":${JsonMini.quote(r.outcome.name)},"detail":${JsonMini.quote(r.detail)},"recheckStatus":${r.recheckStatus?.let { s -> JsonMini.quote(s.name) } ?: "null"},"recheckAtMs":${r.recheckAtMs?.let { ms -> JsonMini.quote(ms.toString()) } ?: "null"}}""" }}]}"""
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json)
        // If the rename fails, the JSON is written straight to the target file and the temp file
        // is deleted.
        if (!tmp.renameTo(file)) { file.writeText(json); tmp.delete() }
    }

    /**
     * Gives null for an unknown name, so load can fall back to FAILED instead of throwing.
     */
    private inline fun <reified T : Enum<T>> enumValueOrNull(name: String): T? =
        runCatching { enumValueOf<T>(name) }.getOrNull()
}
