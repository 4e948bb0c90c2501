package com.lanlevio.futureai.domain.reputation

import com.lanlevio.futureai.domain.ai.ModelTask

/**
 * 一个（模型 × 任务类型）的累计账目。ReputationStore 每次记录结果后整条替换它。
 */
data class ReputationRecord(
    val modelKey: String,
    val category: ModelTask,
    val success: Int,
    val failure: Int,
    val failureTypes: Map<String, Int>,
    val totalLatencyMs: Long,
    val totalCostUsd: Double,
    val updatedAtMs: Long,
    /** Newest change first, at most ReputationPolicy.MAX_HISTORY entries. */
    val history: List<ReputationChange>,
)

/**
 * One recorded outcome. [source] names where it came from ("TASK", "ARENA"); [detail] holds the
 * failure type of a failure and is empty otherwise.
 */
data class ReputationChange(
    val atMs: Long,
    val success: Boolean,
    val reason: String,
    val source: String,
    val detail: String,
)

/**
 * What the arena page shows for one record. [successRate] is null while [sufficientSamples] is
 * false (fewer than ReputationPolicy.MIN_SAMPLES runs).
 */
data class ReputationView(
    val modelKey: String,
    val category: ModelTask,
    val sampleSize: Int,
    val sufficientSamples: Boolean,
    val successRate: Double?,
    val failure: Int,
    val failureTypes: Map<String, Int>,
    val averageLatencyMs: Long?,
    val totalCostUsd: Double,
    val recentHistory: List<ReputationChange>,
)
