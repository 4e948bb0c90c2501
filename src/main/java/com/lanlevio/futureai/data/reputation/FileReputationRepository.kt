/*
 * Keeps per-model, per-task reputation records in one JSON file, reading the whole file on every
 * call and rewriting it in full on every change. Each public method takes the mutex and then
 * switches to the IO dispatcher, so load and persist calls from one instance never overlap. A
 * record's identity is its modelKey plus category. Numbers are written as quoted strings and read
 * back by parsing strings, so load and persist must change together.
 */
package com.lanlevio.futureai.data.reputation

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.reputation.ReputationChange
import com.lanlevio.futureai.domain.reputation.ReputationRecord
import com.lanlevio.futureai.domain.reputation.ReputationRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 声誉账本的文件版实现。
 */
class FileReputationRepository(private val file: File) : ReputationRepository {

    /**
     * Serialises the read-modify-write in upsert and clear within this instance only; other
     * instances or processes using the same file are not covered.
     */
    private val mutex = Mutex()

    override suspend fun record(modelKey: String, category: ModelTask): ReputationRecord? = mutex.withLock {
        withContext(Dispatchers.IO) { load().firstOrNull { it.modelKey == modelKey && it.category == category } }
    }

    override suspend fun upsert(record: ReputationRecord) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Dropping any existing entry with the same key before prepending keeps at most one
            // record per key and puts the newest record first.
            val rest = load().filterNot { it.modelKey == record.modelKey && it.category == record.category }
            persist(listOf(record) + rest)
        }
    }

    override suspend fun all(): List<ReputationRecord> = mutex.withLock { withContext(Dispatchers.IO) { load() } }

    override suspend fun clear(modelKey: String?, category: ModelTask?) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Since && binds tighter than ||, a record survives only if it differs on a given
            // filter. For example, clear("a", null) keeps every record whose modelKey is not "a",
            // clear("a", GENERAL) removes just that one pair, and clear(null, null) keeps nothing.
            persist(load().filter { modelKey != null && it.modelKey != modelKey || category != null && it.category != category })
        }
    }

    /** 无法解析时返回空列表，不抛异常。 */
    private fun load(): List<ReputationRecord> = runCatching {
        // A missing file counts as an empty ledger; this return exits load itself from inside the
        // inline runCatching block.
        if (!file.isFile) return emptyList()
        val root = JsonMini.parse(file.readText()).asObject()
        val list = (root?.entries?.get("records") as? JsonValue.JArray)?.items ?: return emptyList()
        // Non-object entries are skipped, an unknown or absent category becomes GENERAL, and
        // missing or unparseable counters become zero instead of failing the whole load.
        list.mapNotNull { it.asObject() }.map { o ->
            ReputationRecord(
                modelKey = o.get("modelKey")?.asString().orEmpty(),
                category = enumValueOrNull<ModelTask>(o.get("category")?.asString()) ?: ModelTask.GENERAL,
                success = o.get("success")?.asString()?.toIntOrNull() ?: 0,
                failure = o.get("failure")?.asString()?.toIntOrNull() ?: 0,
                failureTypes = o.get("failureTypes")?.asObject()?.entries?.mapValues { (_, v) -> v.asString()?.toIntOrNull() ?: 0 } ?: emptyMap(),
                totalLatencyMs = o.get("totalLatencyMs")?.asString()?.toLongOrNull() ?: 0L,
                totalCostUsd = o.get("totalCostUsd")?.asString()?.toDoubleOrNull() ?: 0.0,
                updatedAtMs = o.get("updatedAtMs")?.asString()?.toLongOrNull() ?: 0L,
                history = (o.get("history") as? JsonValue.JArray)?.items?.mapNotNull { it.asObject() }?.map {
                    // Unlike the other fields, success is read as a real JSON boolean, matching
                    // the unquoted value persist writes.
                    ReputationChange(
                        atMs = it.get("atMs")?.asString()?.toLongOrNull() ?: 0L,
                        success = (it.get("success") as? JsonValue.JBool)?.value ?: false,
                        reason = it.get("reason")?.asString().orEmpty(),
                        source = it.get("source")?.asString().orEmpty(),
                        detail = it.get("detail")?.asString().orEmpty(),
                    )
                }.orEmpty(),
            )
        }
    }.getOrDefault(emptyList())

    /** 先把整个列表写入临时文件，再替换目标文件；重命名失败时直接写入目标文件。 */
    private fun persist(list: List<ReputationRecord>) {
        val json = buildString {
            append("""{"version":1,"records":[""")
            list.forEachIndexed { index, r ->
                if (index > 0) append(',')
                // Each number is quoted so that load can read it back through asString.
                append("""{"modelKey":${JsonMini.quote(r.modelKey)},"category":${JsonMini.quote(r.category.name)},""")
                append(""""success":${JsonMini.quote(r.success.toString())},"failure":${JsonMini.quote(r.failure.toString())},""")
                append(""""failureTypes":{${r.failureTypes.entries.joinToString(",") { (k, v) -> "${JsonMini.quote(k)}:${JsonMini.quote(v.toString())}" }}},""")
                append(""""totalLatencyMs":${JsonMini.quote(r.totalLatencyMs.toString())},"totalCostUsd":${JsonMini.quote(r.totalCostUsd.toString())},""")
                append(""""updatedAtMs":${JsonMini.quote(r.updatedAtMs.toString())},""")
                append(""""history":[${r.history.joinToString(",") { h ->
                    """{"atMs":${JsonMini.quote(h.atMs.toString())},"success":${h.success},"reason":${JsonMini.quote(h.reason)},"source":${JsonMini.quote(h.source)},"detail":${JsonMini.quote(h.detail)}}"""
                }}]}""")
            }
            append("]}")
        }
        // Writing a sibling temp file first means a crash mid-write leaves the old file whole; if
        // the rename fails, the JSON is written straight to the target and the temp file is
        // removed.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(file)) { file.writeText(json); tmp.delete() }
    }

    /**
     * The match is exact and case-sensitive; a null or unknown name yields null.
     */
    private inline fun <reified T : Enum<T>> enumValueOrNull(s: String?): T? =
        s?.let { name -> T::class.java.enumConstants?.firstOrNull { it.name == name } }
}
