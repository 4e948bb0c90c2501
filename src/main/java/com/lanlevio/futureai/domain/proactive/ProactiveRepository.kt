/*
 * Stores proactive events and looks them up by id, by unresolved dedup key, or all together.
 */
package com.lanlevio.futureai.domain.proactive

interface ProactiveRepository {
    suspend fun save(event: ProactiveEvent)
    suspend fun byId(eventId: String): ProactiveEvent?
    suspend fun unresolvedByDedupKey(dedupKey: String): ProactiveEvent?
    suspend fun all(): List<ProactiveEvent>
}
