/*
 * Keeps a running reputation per model key and task category. record reads the stored
 * ReputationRecord, adds one outcome's counts, latency, cost and history entry to it, and writes
 * the merged record back through the repository. view and allViews turn stored records into
 * ReputationView values via ReputationPolicy, and reset hands clearing to the repository.
 */
package com.lanlevio.futureai.domain.reputation

import com.lanlevio.futureai.domain.ai.ModelTask

class ReputationStore(
    private val repository: ReputationRepository,
    private val clock: () -> Long,
) {
    suspend fun record(
        modelKey: String,
        category: ModelTask,
        success: Boolean,
        failureType: String?,
        latencyMs: Long,
        costUsd: Double?,
        reason: String,
        source: String,
    ) {
        // A missing record starts every total at zero, so a first success gives success 1 and
        // failure 0.
        val existing = repository.record(modelKey, category)
        // A null failureType leaves detail as an empty string.
        val change = ReputationChange(
            atMs = clock(),
            success = success,
            reason = reason,
            source = source,
            detail = failureType.orEmpty(),
        )
        val successCount = (existing?.success ?: 0) + if (success) 1 else 0
        val failureCount = (existing?.failure ?: 0) + if (success) 0 else 1
        val failureTypes = existing?.failureTypes.orEmpty().toMutableMap()
        // A failure with a blank or null type still raises failureCount but adds no key here;
        // successes never touch this map.
        if (!success && !failureType.isNullOrBlank()) {
            failureTypes[failureType] = (failureTypes[failureType] ?: 0) + 1
        }
        // Negative latency counts as zero and a null cost as 0.0. The clock is read again, so
        // updatedAtMs can differ from the change's timestamp.
        repository.upsert(
            ReputationRecord(
                modelKey = modelKey,
                category = category,
                success = successCount,
                failure = failureCount,
                failureTypes = failureTypes,
                totalLatencyMs = (existing?.totalLatencyMs ?: 0L) + latencyMs.coerceAtLeast(0L),
                totalCostUsd = (existing?.totalCostUsd ?: 0.0) + (costUsd ?: 0.0),
                updatedAtMs = clock(),
                // Newest change first, keeping only the latest 30 entries
                history = (listOf(change) + existing?.history.orEmpty()).take(ReputationPolicy.MAX_HISTORY),
            )
        )
    }

    suspend fun view(modelKey: String, category: ModelTask): ReputationView? =
        ReputationPolicy.viewOf(repository.record(modelKey, category))

    suspend fun allViews(): List<ReputationView> =
        repository.all().mapNotNull(ReputationPolicy::viewOf)

    /**
     * Both filters are nullable and passed to clear unchanged, so what a null selects is decided
     * by the repository.
     */
    suspend fun reset(modelKey: String?, category: ModelTask?) {
        repository.clear(modelKey, category)
    }
}
