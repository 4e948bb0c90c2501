package com.lanlevio.futureai.domain.arena

import com.lanlevio.futureai.domain.ai.ModelTask

/**
 * 一轮模型对决：同一问题交给多个模型独立回答，再经交叉评审、客观验证得出推荐。
 * [entries] keep the order of the chosen profiles.
 */
data class ArenaSession(
    val id: String,
    val prompt: String,
    val category: ModelTask,
    val createdAtMs: Long,
    val entries: List<ArenaEntry>,
    val review: ArenaReview?,
    val verification: ArenaVerification?,
    val conclusion: ArenaConclusion?,
)

/** One model's answer; exactly one of [answer] and [error] is set. Token counts and cost are null when the provider reported no usage. */
data class ArenaEntry(
    val modelKey: String,
    val answer: String?,
    val error: String?,
    val latencyMs: Long,
    val promptTokens: Int?,
    val completionTokens: Int?,
    val costUsd: Double?,
)

/** The cross-review one model wrote over all answers. */
data class ArenaReview(
    val reviewerModelKey: String,
    val agreements: List<String>,
    val conflicts: List<String>,
    val notes: String,
)

/** The objective check: [perEntry] maps each checked modelKey to whether its answer passed. */
data class ArenaVerification(
    val method: String,
    val detail: String,
    val passed: Boolean,
    val perEntry: Map<String, Boolean>,
)

enum class ArenaConfidence { HIGH, MEDIUM, LOW }

/** The recommendation of the round; [recommendedModelKey] is null when no model answered. */
data class ArenaConclusion(
    val recommendedModelKey: String?,
    val confidence: ArenaConfidence,
    val basis: String,
)
