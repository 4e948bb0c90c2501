/*
 * Stores arena rounds as one JSON document and reads it back into ArenaSession objects. all and
 * save both take the same mutex and switch to the IO dispatcher. save reloads the file, puts the
 * new round first, removes an older copy with the same id, trims to MAX_SESSIONS and has persist
 * rewrite the whole document. load reads back the keys persist writes under sessions and fills
 * defaults for anything missing.
 */
package com.lanlevio.futureai.data.arena

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.arena.ArenaConclusion
import com.lanlevio.futureai.domain.arena.ArenaConfidence
import com.lanlevio.futureai.domain.arena.ArenaEntry
import com.lanlevio.futureai.domain.arena.ArenaReview
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.arena.ArenaVerification
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Arena 对决记录的文件版实现：一个 JSON 文件，最新一轮在前，最多保留 [MAX_SESSIONS] 轮。
 */
class FileArenaRepository(private val file: File) {

    /**
     * Without it, two concurrent saves on this instance could both load the same old list, and the
     * later write would lose the other's round.
     */
    private val mutex = Mutex()

    /** Newest round first. */
    suspend fun all(): List<ArenaSession> = mutex.withLock { withContext(Dispatchers.IO) { load() } }

    /** Puts [session] first, replacing a stored round with the same id. */
    suspend fun save(session: ArenaSession) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Example: 50 stored rounds plus a new id make 51, and take drops the oldest one at
            // the end; resaving an existing id removes its old copy first, so the count stays 50.
            persist((listOf(session) + load().filterNot { it.id == session.id }).take(MAX_SESSIONS))
        }
    }

    /** 无法解析时返回空列表，不抛异常。 */
    private fun load(): List<ArenaSession> = runCatching {
        // A missing file, or a directory at this path, means no rounds; this return exits load
        // itself, not just the runCatching block.
        if (!file.isFile) return emptyList()
        val list = JsonMini.parse(file.readText()).asObject()?.get("sessions")?.asArray()?.items ?: return emptyList()
        // Non-object items are skipped. Inside a round, an unknown category falls back to GENERAL,
        // an unknown confidence to LOW, non-boolean flags to false, and a missing createdAtMs or
        // latencyMs to 0.
        list.mapNotNull { it.asObject() }.map { o ->
            ArenaSession(
                id = o.str("id"),
                prompt = o.str("prompt"),
                category = ModelTask.entries.firstOrNull { it.name == o.str("category") } ?: ModelTask.GENERAL,
                createdAtMs = o.num("createdAtMs")?.toLong() ?: 0L,
                entries = o["entries"]?.asArray()?.items.orEmpty().mapNotNull { it.asObject() }.map { e ->
                    ArenaEntry(
                        modelKey = e.str("modelKey"),
                        answer = e["answer"]?.asString(),
                        error = e["error"]?.asString(),
                        latencyMs = e.num("latencyMs")?.toLong() ?: 0L,
                        promptTokens = e.num("promptTokens")?.toInt(),
                        completionTokens = e.num("completionTokens")?.toInt(),
                        costUsd = e.num("costUsd"),
                    )
                },
                review = o["review"]?.asObject()?.let { r ->
                    ArenaReview(
                        reviewerModelKey = r.str("reviewerModelKey"),
                        agreements = r.strings("agreements"),
                        conflicts = r.strings("conflicts"),
                        notes = r.str("notes"),
                    )
                },
                verification = o["verification"]?.asObject()?.let { v ->
                    ArenaVerification(
                        method = v.str("method"),
                        detail = v.str("detail"),
                        passed = (v["passed"] as? JsonValue.JBool)?.value ?: false,
                        perEntry = v["perEntry"]?.asObject()?.entries.orEmpty()
                            .mapValues { (_, b) -> (b as? JsonValue.JBool)?.value ?: false },
                    )
                },
                conclusion = o["conclusion"]?.asObject()?.let { c ->
                    ArenaConclusion(
                        recommendedModelKey = c["recommendedModelKey"]?.asString(),
                        confidence = ArenaConfidence.entries.firstOrNull { it.name == c.str("confidence") } ?: ArenaConfidence.LOW,
                        basis = c.str("basis"),
                    )
                },
            )
        }
    }.getOrDefault(emptyList())

    /** 先写临时文件再替换目标文件；重命名失败时直接写入目标文件。 */
    private fun persist(list: List<ArenaSession>) {
        // The three optional nested objects print as the literal null when absent, because their
        // let blocks yield null inside the string templates.
        val json = buildString {
            append("""{"version":1,"sessions":[""")
            append(list.joinToString(",") { s ->
                buildString {
                    append("""{"id":${q(s.id)},"prompt":${q(s.prompt)},"category":${q(s.category.name)},"createdAtMs":${s.createdAtMs},""")
                    // Nullable token counts and cost are interpolated as they are, so a null is
                    // written as the literal null and num reads it back as null.
                    append(""""entries":[${s.entries.joinToString(",") { e ->
                        """{"modelKey":${q(e.modelKey)},"answer":${q(e.answer)},"error":${q(e.error)},"latencyMs":${e.latencyMs},""" +
                            """"promptTokens":${e.promptTokens},"completionTokens":${e.completionTokens},"costUsd":${e.costUsd}}"""
                    }}],""")
                    append(""""review":${s.review?.let { r ->
                        """{"reviewerModelKey":${q(r.reviewerModelKey)},"agreements":[${r.agreements.joinToString(",") { q(it) }}],""" +
                            """"conflicts":[${r.conflicts.joinToString(",") { q(it) }}],"notes":${q(r.notes)}}"""
                    }},""")
                    append(""""verification":${s.verification?.let { v ->
                        """{"method":${q(v.method)},"detail":${q(v.detail)},"passed":${v.passed},""" +
                            """"perEntry":{${v.perEntry.entries.joinToString(",") { (k, b) -> "${q(k)}:$b" }}}}"""
                    }},""")
                    append(""""conclusion":${s.conclusion?.let { c ->
                        """{"recommendedModelKey":${q(c.recommendedModelKey)},"confidence":${q(c.confidence.name)},"basis":${q(c.basis)}}"""
                    }}}""")
                }
            })
            append("]}")
        }
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        // The full text lands in a sibling file first, so an interrupted write leaves the existing
        // document untouched until the rename.
        tmp.writeText(json)
        if (!tmp.renameTo(file)) { file.writeText(json); tmp.delete() }
    }

    /**
     * Optional strings such as answer and error are written as JSON null instead of quoted text.
     */
    private fun q(value: String?): String = value?.let(JsonMini::quote) ?: "null"

    /**
     * Missing or non-string values read as an empty string, so required text fields never come
     * back null.
     */
    private fun JsonValue.JObject.str(key: String): String = this[key]?.asString().orEmpty()

    /**
     * Only a JSON number counts; a quoted numeral yields null.
     */
    private fun JsonValue.JObject.num(key: String): Double? = (this[key] as? JsonValue.JNumber)?.value

    private fun JsonValue.JObject.strings(key: String): List<String> =
        this[key]?.asArray()?.items.orEmpty().mapNotNull { it.asString() }

    private companion object {
        const val MAX_SESSIONS = 50
    }
}
