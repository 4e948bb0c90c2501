/*
 * Persists reputation records keyed by model key and task category: read all or one, upsert, or
 * clear by nullable filters.
 */
package com.lanlevio.futureai.domain.reputation

import com.lanlevio.futureai.domain.ai.ModelTask

interface ReputationRepository {
    suspend fun all(): List<ReputationRecord>
    suspend fun upsert(record: ReputationRecord)
    suspend fun clear(modelKey: String?, category: ModelTask?)
    suspend fun record(modelKey: String, category: ModelTask): ReputationRecord?
}
