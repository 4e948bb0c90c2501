/*
 * Turns a stored reputation record into a view with derived sample size, success rate and average
 * latency, then scores that view as a routing weight clamped to 0..1.
 */
package com.lanlevio.futureai.domain.reputation

object ReputationPolicy {
    const val MIN_SAMPLES: Int = 5
    const val MAX_HISTORY: Int = 30

    /**
     * Success rate stays null below MIN_SAMPLES; e.g. 3 successes and 1 failure give sampleSize 4,
     * no rate, and average latency totalLatencyMs / 4.
     */
    fun viewOf(record: ReputationRecord?): ReputationView? {
        if (record == null) return null
        val total = record.success + record.failure
        return ReputationView(
            modelKey = record.modelKey,
            category = record.category,
            sampleSize = total,
            sufficientSamples = total >= MIN_SAMPLES,
            successRate = if (total >= MIN_SAMPLES) record.success.toDouble() / total else null,
            failure = record.failure,
            failureTypes = record.failureTypes,
            averageLatencyMs = if (total > 0) record.totalLatencyMs / total else null,
            totalCostUsd = record.totalCostUsd,
            recentHistory = record.history,
        )
    }

    // Blends success rate (60%), latency relative to the budget (25%) and a fixed base (15%).
    fun routingWeight(view: ReputationView, latencyBudgetMs: Long): Double {
        // Without enough samples the weight is a flat 0.5.
        val successRate = view.successRate ?: return 0.5
        val latency = view.averageLatencyMs
        // E.g. a 1000 ms budget and 1000 ms average give 0.5; a budget of zero or less also gives
        // 0.5.
        val latencyWeight = when {
            latency == null -> 0.5
            latencyBudgetMs <= 0L -> 0.5
            else -> (latencyBudgetMs.toDouble() / (latencyBudgetMs + latency)).coerceIn(0.0, 1.0)
        }
        // E.g. rate 0.8 and latency weight 0.5 give 0.48 + 0.125 + 0.15 = 0.755.
        return ((successRate * 0.60) + (latencyWeight * 0.25) + 0.15)
            .coerceIn(0.0, 1.0)
    }
}
