package com.lanlevio.futureai.domain.usage

import java.time.Instant
import java.time.LocalDate

/**
 * 一次模型请求的用量记录。[errorType] 为 null 表示成功；token 数未知时为 null。
 * [recordedAt] 是 ISO-8601 时间（Instant.toString）。
 */
data class UsageRecord(
    val profileId: String?,
    val providerName: String,
    val model: String,
    val durationMs: Long,
    val errorType: String? = null,
    val promptTokens: Int? = null,
    val completionTokens: Int? = null,
    val recordedAt: String = Instant.now().toString(),
    val sessionId: String? = null,
    val taskId: String? = null,
    val taskStepId: String? = null,
)

/** 用量账本的全部记录，按追加顺序。 */
data class UsageSnapshot(
    val records: List<UsageRecord> = emptyList(),
)

/** 价格表的键：配置 id 与模型 id。 */
data class UsagePriceKey(
    val profileId: String,
    val model: String,
)

/**
 * 模型价格（USD / 百万 token）。输入超过 [longContextThresholdTokens] 时改用长上下文价格；
 * [validUntil] 之后改用 [afterInputUsdPerMillion] / [afterOutputUsdPerMillion]（为 null 时价格不变）。
 */
data class ModelUsagePrice(
    val inputUsdPerMillion: Double?,
    val outputUsdPerMillion: Double?,
    val longContextThresholdTokens: Int? = null,
    val longContextInputUsdPerMillion: Double? = null,
    val longContextOutputUsdPerMillion: Double? = null,
    val validUntil: LocalDate? = null,
    val afterInputUsdPerMillion: Double? = null,
    val afterOutputUsdPerMillion: Double? = null,
)
