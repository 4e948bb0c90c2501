/*
 * Stores proactive events in a single JSON file, reading the whole file on every call and
 * rewriting all of it on every save. Each public method takes the mutex, moves to the IO
 * dispatcher and calls load. save then passes a rebuilt list to persist, which serializes each
 * event with eventJson. Saved events go to the front of the list, so the oldest entries are the
 * first to be dropped once the cap applies.
 */
package com.lanlevio.futureai.data.proactive

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import com.lanlevio.futureai.domain.proactive.ProactiveRepository
import com.lanlevio.futureai.domain.proactive.ProactiveStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * File-backed [ProactiveRepository]. All events live in one JSON
 * document guarded by a single mutex; at most [MAX_EVENTS] events are
 * written. File IO runs on the IO dispatcher. Unreadable or malformed
 * files load as an empty list.
 */
class FileProactiveRepository(private val file: File) : ProactiveRepository {

    /**
     * Keeps each read-modify-write in save whole within this instance, so two saves running at
     * once cannot both read the old file and lose one another's event.
     */
    private val mutex = Mutex()

    companion object {
        private const val MAX_EVENTS = 200
    }

    /**
     * Matches the exact, case-sensitive constant name. A null or unknown name gives null, so load
     * can fall back to its defaults.
     */
    private inline fun <reified T : Enum<T>> enumValueOrNull(raw: String?): T? {
        if (raw == null) return null
        return enumValues<T>().firstOrNull { it.name == raw }
    }

    /**
     * Missing or unparsable fields get defaults: empty strings, HEALTH_ISSUE, PENDING, severity 1,
     * occurrences 1 and times 0, while the nullable times stay null. Array items that are not
     * objects are skipped.
     */
    private fun load(): List<ProactiveEvent> = runCatching {
        if (!file.isFile) emptyList()
        else JsonMini.parse(file.readText()).asObject()?.entries?.get("events")
            .let { it as? JsonValue.JArray }?.items.orEmpty()
            .mapNotNull { it.asObject() }
            .map { o ->
                ProactiveEvent(
                    eventId = o["eventId"]?.asString().orEmpty(),
                    type = enumValueOrNull<ProactiveEventType>(o["type"]?.asString())
                        ?: ProactiveEventType.HEALTH_ISSUE,
                    dedupKey = o["dedupKey"]?.asString().orEmpty(),
                    title = o["title"]?.asString().orEmpty(),
                    detail = o["detail"]?.asString().orEmpty(),
                    severity = o["severity"]?.asString()?.toIntOrNull() ?: 1,
                    createdAtMs = o["createdAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                    lastSeenAtMs = o["lastSeenAtMs"]?.asString()?.toLongOrNull() ?: 0L,
                    occurrences = o["occurrences"]?.asString()?.toIntOrNull() ?: 1,
                    status = enumValueOrNull<ProactiveStatus>(o["status"]?.asString())
                        ?: ProactiveStatus.PENDING,
                    relatedKind = o["relatedKind"]?.asString().orEmpty(),
                    relatedId = o["relatedId"]?.asString().orEmpty(),
                    snoozedUntilMs = o["snoozedUntilMs"]?.asString()?.toLongOrNull(),
                    notifiedAtMs = o["notifiedAtMs"]?.asString()?.toLongOrNull(),
                    notificationDegraded =
                        (o["notificationDegraded"] as? JsonValue.JBool)?.value ?: false,
                )
            }
    }.getOrElse { emptyList() }

    private fun persist(events: List<ProactiveEvent>) {
        val text = buildString {
            append("""{"version":1,"events":[""")
            // Keeps the first MAX_EVENTS entries. Because save puts the newest event first, a
            // 201st event pushes out the one at the end of the list.
            events.take(MAX_EVENTS).joinTo(this, ",") { eventJson(it) }
            append("]}")
        }
        // Writing to a sibling temp file and renaming it over the target means an interrupted
        // write leaves the previous file intact.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text)
        // renameTo can fail depending on the platform. In that case the text is written straight
        // into the target and the temp file is removed.
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
    }

    /**
     * Numbers are written as quoted strings to match load, which reads them through asString and
     * parses them. notificationDegraded is a bare boolean, which matches load's JBool check.
     */
    private fun eventJson(e: ProactiveEvent): CharSequence =
        """{"eventId":${JsonMini.quote(e.eventId)},"type":${JsonMini.quote(e.type.name)},""" +
            """"dedupKey":${JsonMini.quote(e.dedupKey)},"title":${JsonMini.quote(e.title)},""" +
            """"detail":${JsonMini.quote(e.detail)},"severity":${JsonMini.quote(e.severity.toString())},""" +
            """"createdAtMs":${JsonMini.quote(e.createdAtMs.toString())},"lastSeenAtMs":${JsonMini.quote(e.lastSeenAtMs.toString())},""" +
            """"occurrences":${JsonMini.quote(e.occurrences.toString())},"status":${JsonMini.quote(e.status.name)},""" +
            """"relatedKind":${JsonMini.quote(e.relatedKind)},"relatedId":${JsonMini.quote(e.relatedId)},""" +
            """"snoozedUntilMs":${e.snoozedUntilMs?.let { JsonMini.quote(it.toString()) } ?: "null"},""" +
            """"notifiedAtMs":${e.notifiedAtMs?.let { JsonMini.quote(it.toString()) } ?: "null"},""" +
            """"notificationDegraded":${e.notificationDegraded}}"""

    override suspend fun save(event: ProactiveEvent) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Replace any entry with the same eventId and put the saved event first.
            val others = load().filter { it.eventId != event.eventId }
            // For example, saving B' onto [A, B, C] writes [B', A, C].
            persist(listOf(event) + others)
        }
        Unit
    }

    override suspend fun byId(eventId: String): ProactiveEvent? = mutex.withLock {
        // Returns the first match. Because save removes entries with the same eventId, there is at
        // most one.
        withContext(Dispatchers.IO) { load().firstOrNull { it.eventId == eventId } }
    }

    override suspend fun all(): List<ProactiveEvent> = mutex.withLock {
        withContext(Dispatchers.IO) { load() }
    }

    override suspend fun unresolvedByDedupKey(dedupKey: String): ProactiveEvent? = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Since the list is ordered newest first, this finds the most recently saved event
            // with the key. Any status other than RESOLVED or MUTED counts as unresolved.
            load().firstOrNull {
                it.dedupKey == dedupKey &&
                    it.status != ProactiveStatus.RESOLVED &&
                    it.status != ProactiveStatus.MUTED
            }
        }
    }
}
