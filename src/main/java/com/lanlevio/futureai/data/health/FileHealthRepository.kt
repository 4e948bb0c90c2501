/*
 * Keeps health-check state (the latest report, an issue catalog and per-check history) in one JSON
 * file on disk, and each public call re-reads that file rather than working from memory. Writes
 * are read-modify-write: load() parses the whole document into a Snapshot, the call replaces one
 * part, and persist() re-serialises all three parts. Public suspend methods hold the mutex while
 * they run on Dispatchers.IO, so two calls on one instance never interleave their load and persist
 * steps.
 */
package com.lanlevio.futureai.data.health

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.health.HealthCheckResult
import com.lanlevio.futureai.domain.health.HealthHistoryEntry
import com.lanlevio.futureai.domain.health.HealthIssue
import com.lanlevio.futureai.domain.health.HealthReport
import com.lanlevio.futureai.domain.health.HealthRepository
import com.lanlevio.futureai.domain.health.HealthStatus
import com.lanlevio.futureai.domain.health.HealthTrigger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * File-backed health store. All state lives in a single JSON document keyed by:
 *  - `report`: latest ([latestReport] → latest scan).
 *  - `issues`: full issue catalog (open + resolved). Open = resolvedAtMs == null.
 *  - `history`: checkId → list of most-recent entries (capped at 50).
 *
 * Everything is guarded by one [Mutex]; each mutation reads the snapshot, applies the delta, and
 * writes the file through a temp file and rename, falling back to a direct write.
 */
class FileHealthRepository(
    private val file: File,
) : HealthRepository {

    /**
     * Not reentrant, so the locked public methods call only the unlocked load() and persist() and
     * never each other.
     */
    private val mutex = Mutex()

    /**
     * An immutable copy of the whole document; a mutation builds a new Snapshot instead of editing
     * lists in place.
     */
    internal data class Snapshot(
        val report: HealthReport?,
        val issues: List<HealthIssue>,
        val history: Map<String, List<HealthHistoryEntry>>,
    )

    /**
     * Any failure to read or parse, or any Throwable while mapping, yields an empty Snapshot, so a
     * corrupt file reads the same as a missing one and its contents are replaced by the next
     * write.
     */
    internal fun load(): Snapshot {
        return try {
            if (!file.isFile) return Snapshot(null, emptyList(), emptyMap())
            val root = JsonMini.parse(file.readText()).asObject() ?: return Snapshot(null, emptyList(), emptyMap())
            val reportObj = root["report"]?.asObject()
            val report = if (reportObj != null) {
                HealthReport(
                    reportId = reportObj["reportId"]?.asString().orEmpty(),
                    trigger = when (reportObj["trigger"]?.asString()) {
                        HealthTrigger.STARTUP.name -> HealthTrigger.STARTUP
                        HealthTrigger.EVENT.name -> HealthTrigger.EVENT
                        HealthTrigger.PERIODIC.name -> HealthTrigger.PERIODIC
                        else -> HealthTrigger.MANUAL
                    },
                    checkedAtMs = reportObj["checkedAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                    results = (reportObj["results"] as? JsonValue.JArray)?.items?.mapNotNull { item ->
                        item.asObject()?.let { resObj ->
                            HealthCheckResult(
                                checkId = resObj["checkId"]?.asString().orEmpty(),
                                status = status(resObj["status"]?.asString()),
                                title = resObj["title"]?.asString().orEmpty(),
                                detail = resObj["detail"]?.asString().orEmpty(),
                                evidence = resObj["evidence"]?.asString().orEmpty(),
                                checkedAtMs = resObj["checkedAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                                durationMs = resObj["durationMs"]?.asString()?.toLongOrNull() ?: 0L,
                                canSelfHeal = (resObj["canSelfHeal"] as? JsonValue.JBool)?.value ?: false,
                            )
                        }
                    }.orEmpty(),
                )
            } else null
            // Array items that are not objects are dropped by mapNotNull, not turned into empty
            // issues.
            val issues = (root["issues"] as? JsonValue.JArray)?.items?.mapNotNull { item ->
                item.asObject()?.let { iObj ->
                    HealthIssue(
                        issueId = iObj["issueId"]?.asString().orEmpty(),
                        checkId = iObj["checkId"]?.asString().orEmpty(),
                        status = status(iObj["status"]?.asString()),
                        detail = iObj["detail"]?.asString().orEmpty(),
                        evidence = iObj["evidence"]?.asString().orEmpty(),
                        firstDetectedAtMs = iObj["firstDetectedAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                        lastSeenAtMs = iObj["lastSeenAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                        occurrences = iObj["occurrences"]?.asString()?.toIntOrNull() ?: 0,
                        resolvedAtMs = iObj["resolvedAtMs"]?.asString()?.toLongOrNull(),
                    )
                }
            }.orEmpty()
            // The history object maps checkId to an array; a value that is not an array gives that
            // check an empty list but keeps its key.
            val history = (root["history"] as? JsonValue.JObject)?.entries?.mapValues { (_, v) ->
                (v as? JsonValue.JArray)?.items?.mapNotNull { item ->
                    item.asObject()?.let { hObj ->
                        HealthHistoryEntry(
                            checkedAtMs = hObj["at"]?.asString()?.toLongOrNull() ?: 0L,
                            status = status(hObj["status"]?.asString()),
                            detail = hObj["detail"]?.asString().orEmpty(),
                        )
                    }
                }.orEmpty()
            }.orEmpty()
            Snapshot(report, issues, history)
        } catch (_: Throwable) {
            Snapshot(null, emptyList(), emptyMap())
        }
    }

    /**
     * Any status that is missing or not one of the three listed names reads as OK.
     */
    private fun status(s: String?): HealthStatus = when (s) {
        HealthStatus.WARNING.name -> HealthStatus.WARNING
        HealthStatus.FAILED.name -> HealthStatus.FAILED
        HealthStatus.UNVERIFIABLE.name -> HealthStatus.UNVERIFIABLE
        else -> HealthStatus.OK
    }

    /**
     * Builds the JSON text by hand with JsonMini.quote for every string and number; canSelfHeal is
     * the only unquoted literal. The "version" field is written, but load() does not read it.
     */
    internal fun persist(snapshot: Snapshot) {
        val issuesJson = snapshot.issues.joinToString(",") { issue ->
            """{"issueId":${JsonMini.quote(issue.issueId)},"checkId":${JsonMini.quote(issue.checkId)},"status":${JsonMini.quote(issue.status.name)},"detail":${JsonMini.quote(issue.detail)},"evidence":${JsonMini.quote(issue.evidence)},"firstDetectedAtMs":${JsonMini.quote(issue.firstDetectedAtMs.toString())},"lastSeenAtMs":${JsonMini.quote(issue.lastSeenAtMs.toString())},"occurrences":${JsonMini.quote(issue.occurrences.toString())},"resolvedAtMs":${if (issue.resolvedAtMs == null) "null" else JsonMini.quote(issue.resolvedAtMs.toString())}}"""
        }
        val reportJson = snapshot.report?.let { r ->
            val resultsJson = r.results.joinToString(",") { res ->
                """{"checkId":${JsonMini.quote(res.checkId)},"status":${JsonMini.quote(res.status.name)},"title":${JsonMini.quote(res.title)},"detail":${JsonMini.quote(res.detail)},"evidence":${JsonMini.quote(res.evidence)},"checkedAtMs":${JsonMini.quote(res.checkedAtMs.toString())},"durationMs":${JsonMini.quote(res.durationMs.toString())},"canSelfHeal":${res.canSelfHeal}}"""
            }
            """{"reportId":${JsonMini.quote(r.reportId)},"trigger":${JsonMini.quote(r.trigger.name)},"checkedAtMs":${JsonMini.quote(r.checkedAtMs.toString())},"results":[$resultsJson]}"""
        } ?: "null"
        val historyJson = snapshot.history.entries.joinToString(",") { (checkId, entries) ->
            val inner = entries.joinToString(",") { e ->
                """{"at":${JsonMini.quote(e.checkedAtMs.toString())},"status":${JsonMini.quote(e.status.name)},"detail":${JsonMini.quote(e.detail)}}"""
            }
            "${JsonMini.quote(checkId)}:[$inner]"
        }
        // A null report is written as the literal null, which load() skips because asObject() on
        // it gives no object.
        val body = """{"version":1,"report":$reportJson,"issues":[$issuesJson],"history":{$historyJson}}"""
        // The temp file sits next to the target, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(body)
        // If the rename reports failure, the body is written straight to the target and the temp
        // copy removed; an exception from either writeText reaches the caller.
        if (!tmp.renameTo(file)) {
            file.writeText(body)
            tmp.delete()
        }
    }

    override suspend fun saveReport(report: HealthReport): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Only this mutation turns an I/O exception into false; appendHistory, upsertIssue and
            // clear let it propagate.
            runCatching {
                val current = load()
                val next = Snapshot(report, current.issues, current.history)
                cache = next
                persist(next)
            }.isSuccess
        }
    }

    override suspend fun appendHistory(checkId: String, entry: HealthHistoryEntry): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            val current = load()
            val newHistory = current.history.toMutableMap()
            // New entries go first, and take(50) drops the oldest. With 50 stored entries, adding
            // one keeps the new entry plus the 49 most recent old ones.
            newHistory[checkId] = (listOf(entry) + (newHistory[checkId] ?: emptyList())).take(50)
            val next = Snapshot(current.report, current.issues, newHistory)
            cache = next
            persist(next)
        }
    }

    override suspend fun latestReport(): HealthReport? = mutex.withLock {
        withContext(Dispatchers.IO) { load().report.also { cache = load() } }
    }

    /**
     * Open means resolvedAtMs is null; the full catalog is still loaded and filtered on every
     * call.
     */
    override suspend fun openIssues(): List<HealthIssue> = mutex.withLock {
        withContext(Dispatchers.IO) { load().issues.filter { it.resolvedAtMs == null } }
    }

    override suspend fun allIssues(): List<HealthIssue> = mutex.withLock {
        withContext(Dispatchers.IO) { load().issues }
    }

    override suspend fun upsertIssue(issue: HealthIssue): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            val current = load()
            // Removing the same issueId first makes the incoming issue replace any stored copy
            // instead of sitting beside it.
            val others = current.issues.filterNot { it.issueId == issue.issueId }
            // An open issue auto-resolves any other open issue for the same check.
            val merged = listOf(issue) + others.map { existing ->
                if (existing.checkId == issue.checkId && existing.resolvedAtMs == null && issue.resolvedAtMs == null) {
                    // For example, with open issue A and resolved issue B both on check c1,
                    // upserting open issue C on c1 with lastSeenAtMs 500 gives [C, A resolved at
                    // 500, B unchanged]. Upserting a resolved issue closes nothing else.
                    existing.copy(resolvedAtMs = issue.lastSeenAtMs)
                } else existing
            }
            // De-duplicate by issueId (keep first occurrence = most recent).
            val next = Snapshot(current.report, merged.distinctBy { it.issueId }, current.history)
            cache = next
            persist(next)
        }
    }

    override suspend fun historyFor(checkId: String): List<HealthHistoryEntry> = mutex.withLock {
        withContext(Dispatchers.IO) { load().history[checkId] ?: emptyList() }
    }

    /**
     * Writes an empty document instead of deleting the file, so later loads find a valid file with
     * no report, issues or history.
     */
    override suspend fun clear(): Unit = mutex.withLock {
        withContext(Dispatchers.IO) { cache = Snapshot(null, emptyList(), emptyMap()); persist(cache) }
    }

    /** Most recently loaded or written snapshot. */
    internal var cache: Snapshot = Snapshot(null, emptyList(), emptyMap())
}
