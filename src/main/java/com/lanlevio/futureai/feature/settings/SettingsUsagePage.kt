/*
 * Shows AI request usage and estimated cost for a chosen time range. `usageWithin` cuts the
 * records to a rolling window. `ModelUsagePricing.forUsage` builds a price map keyed by profile
 * and model. `summarizeUsage` adds up counts and tokens, and sums the cost that
 * `estimateUsageCost` can work out for each record. `UsagePage` chains these through keyed
 * `remember` calls, so changing the range recomputes all three in order. Clearing only happens
 * after a confirmation dialog.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.usage.ModelUsagePrice
import com.lanlevio.futureai.domain.usage.ModelUsagePricing
import com.lanlevio.futureai.domain.usage.UsagePriceKey
import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.appText

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 用量页的时间范围（天数）；null 为全部记录。 */
private val usageRanges: List<Int?> = listOf(7, 30, null)

/**
 * 一条记录的估算费用（USD）。缺 token 数或缺价格时为 null。输入 token 超过长上下文门槛时用长上下文价格；
 * 记录日期（UTC）晚于 [ModelUsagePrice.validUntil] 时改用其后的价格（没有就沿用原价）。
 */
internal fun estimateUsageCost(record: UsageRecord, price: ModelUsagePrice): Double? {
    // A record without either token count can't be priced; `summarizeUsage` counts it as unpriced
    // rather than as zero cost.
    val prompt = record.promptTokens ?: return null
    val completion = record.completionTokens ?: return null
    // If the timestamp can't be parsed, `day` is null and the expiry check below is false, so the
    // record keeps the original price.
    val day = runCatching { Instant.parse(record.recordedAt).atZone(ZoneOffset.UTC).toLocalDate() }.getOrNull()
    // `isAfter` is strict: a record dated on `validUntil` itself still uses the original price;
    // only the next UTC day switches to the `after*` rates.
    val expired = price.validUntil != null && day != null && day.isAfter(price.validUntil)
    var input = if (expired) price.afterInputUsdPerMillion ?: price.inputUsdPerMillion else price.inputUsdPerMillion
    var output = if (expired) price.afterOutputUsdPerMillion ?: price.outputUsdPerMillion else price.outputUsdPerMillion
    val threshold = price.longContextThresholdTokens
    // The comparison is strictly greater, so a prompt exactly at the threshold uses the normal
    // rates. Each long-context rate replaces its own side and falls back to the rate chosen above
    // when absent.
    if (threshold != null && prompt > threshold) {
        input = price.longContextInputUsdPerMillion ?: input
        output = price.longContextOutputUsdPerMillion ?: output
    }
    // A missing rate on either side makes the whole record unpriced; there is no partial estimate.
    if (input == null || output == null) return null
    // Rates are per million tokens. For example, 2,000 prompt tokens at 3.0 and 500 completion
    // tokens at 15.0 give 0.006 + 0.0075 = 0.0135 USD.
    return prompt * input / 1_000_000.0 + completion * output / 1_000_000.0
}

/** 用量汇总：请求数、失败数、token 合计、平均耗时、已估算的费用及无法估算的请求数。 */
internal data class UsageSummary(
    val requests: Int,
    val failures: Int,
    val promptTokens: Long,
    val completionTokens: Long,
    val averageDurationMs: Long,
    val estimatedCostUsd: Double,
    val unpricedRequests: Int,
)

/** 记录时间晚于 [now] 之前 [days] 天的记录；[days] 为 null 时全部保留，时间读不出的记录只在全部时保留。 */
internal fun usageWithin(records: List<UsageRecord>, days: Int?, now: Instant = Instant.now()): List<UsageRecord> {
    /**
     * The list is returned as is, so records with unreadable timestamps are kept only in the "all"
     * range.
     */
    if (days == null) return records
    /**
     * The window is rolling, not by calendar day: 7 days is 604,800 seconds before `now`. The
     * `Long` literal keeps the product out of `Int` arithmetic.
     */
    val from = now.minusSeconds(days * 86_400L)
    /**
     * Unparseable timestamps make the check false, so those records are dropped. A record stamped
     * exactly at `from` is also excluded.
     */
    return records.filter { record ->
        runCatching { Instant.parse(record.recordedAt) }.getOrNull()?.isAfter(from) == true
    }
}

/**
 * Cost is looked up by `(profileId, model)`; a record with no `profileId`, no matching price, or
 * no estimate adds to `unpriced` instead of `cost`. Missing token counts add zero to the token
 * totals.
 */
internal fun summarizeUsage(records: List<UsageRecord>, prices: Map<UsagePriceKey, ModelUsagePrice>): UsageSummary {
    var cost = 0.0
    var unpriced = 0
    records.forEach { record ->
        val price = record.profileId?.let { prices[UsagePriceKey(it, record.model)] }
        val value = price?.let { estimateUsageCost(record, it) }
        if (value == null) unpriced++ else cost += value
    }
    return UsageSummary(
        requests = records.size,
        failures = records.count { it.errorType != null },
        promptTokens = records.sumOf { (it.promptTokens ?: 0).toLong() },
        completionTokens = records.sumOf { (it.completionTokens ?: 0).toLong() },
        averageDurationMs = if (records.isEmpty()) 0 else records.sumOf { it.durationMs } / records.size,
        estimatedCostUsd = cost,
        unpricedRequests = unpriced,
    )
}

/**
 * `Locale.ROOT` keeps a dot as the decimal separator on every device; four places keep small costs
 * visible, e.g. "$0.0135".
 */
private fun formatUsd(value: Double): String = String.format(Locale.ROOT, "$%.4f", value)

private val recordTimeFormat = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)

/**
 * The record time is shown in the device's time zone; if parsing fails, the raw stored string is
 * shown instead.
 */
private fun formatRecordTime(recordedAt: String): String =
    runCatching { recordTimeFormat.format(Instant.parse(recordedAt).atZone(ZoneId.systemDefault())) }.getOrDefault(recordedAt)

/** 用量与费用分区：范围选择、汇总、按模型分组、最近记录与清除。 */
@Composable
internal fun UsagePage(usage: UsageSnapshot, profiles: List<AiSettings>, operationMessage: String, onClearUsage: () -> Unit) {
    val spec = LocalLiquidSpec.current
    // The range survives configuration changes and defaults to 7 days; the confirm flag below is
    // plain `remember` and resets on recreation.
    var days by rememberSaveable { mutableStateOf<Int?>(7) }
    var confirmClear by remember { mutableStateOf(false) }
    // Each step is keyed on the step before it, so a new snapshot or range recomputes records,
    // then prices, then the summary.
    val records = remember(usage, days) { usageWithin(usage.records, days) }
    val prices = remember(records, profiles) { ModelUsagePricing.forUsage(records, profiles) }
    val summary = remember(records, prices) { summarizeUsage(records, prices) }

    SettingsGroup {
        SettingsChoice(
            appText("时间范围", "Range"),
            usageRanges.map { range -> range to (range?.let { appText("$it 天", "$it days") } ?: appText("全部", "All")) },
            days,
            { days = it },
        )
        SettingsInfoRow(appText("请求", "Requests"), summary.requests.toString())
        SettingsInfoRow(appText("失败", "Failed"), summary.failures.toString())
        SettingsInfoRow(appText("输入 Token", "Input tokens"), summary.promptTokens.toString())
        SettingsInfoRow(appText("输出 Token", "Output tokens"), summary.completionTokens.toString())
        SettingsInfoRow(appText("平均耗时", "Average time"), "${summary.averageDurationMs} ms")
        SettingsInfoRow(appText("估算费用", "Estimated cost"), formatUsd(summary.estimatedCostUsd))
        Text(
            appText(
                "按配置中的价格或内置价格表估算，仅供参考；${summary.unpricedRequests} 个请求缺少价格或 Token 数，未计入。",
                "Estimated from profile prices or built-in price tables, for reference only; ${summary.unpricedRequests} requests lack a price or token counts and are not counted.",
            ),
            color = spec.muted,
            fontSize = 11.sp,
        )
    }

    // The per-model and recent sections appear only when the current range has records.
    if (records.isNotEmpty()) {
        SettingsGroup(appText("按模型", "By model")) {
            // Groups by provider name and model, in first-seen order. The shared price map still
            // works per record, because each lookup uses that record's own `profileId`.
            records.groupBy { it.providerName to it.model }.forEach { (key, group) ->
                val part = summarizeUsage(group, prices)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("${key.first} · ${key.second}", color = spec.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        appText(
                            "${part.requests} 次 · 输入 ${part.promptTokens} · 输出 ${part.completionTokens} · ${formatUsd(part.estimatedCostUsd)}",
                            "${part.requests} requests · in ${part.promptTokens} · out ${part.completionTokens} · ${formatUsd(part.estimatedCostUsd)}",
                        ),
                        color = spec.muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        SettingsGroup(appText("最近记录", "Recent records")) {
            // Takes the last 20 entries of the filtered list and shows them in reverse list order.
            records.takeLast(20).asReversed().forEach { record ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "${formatRecordTime(record.recordedAt)}  ${record.providerName} · ${record.model}",
                        color = spec.text,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    /**
                     * A dash replaces a missing token count, and `listOfNotNull` drops the error
                     * part when `errorType` is null.
                     */
                    Text(
                        listOfNotNull(
                            "${record.promptTokens ?: "—"} / ${record.completionTokens ?: "—"} Token",
                            "${record.durationMs} ms",
                            record.errorType,
                        ).joinToString(" · "),
                        color = if (record.errorType != null) spec.danger else spec.muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }

    SettingsGroup {
        SettingsMessage(operationMessage)
        // Enabled from the unfiltered snapshot, so clearing stays available even when the chosen
        // range is empty.
        SettingsActionRow(
            appText("清除用量统计", "Clear usage statistics"),
            appText("删除全部用量记录", "Deletes every usage record"),
            appText("清除", "Clear"),
            { confirmClear = true },
            danger = true,
            enabled = usage.records.isNotEmpty(),
        )
    }
    // Dismissing resets the flag; confirming hands the deletion to `onClearUsage`.
    if (confirmClear) {
        SettingsConfirmDialog(
            title = appText("清除用量统计？", "Clear usage statistics?"),
            message = appText("全部用量记录会被删除，且无法恢复。", "All usage records will be deleted and cannot be restored."),
            confirm = appText("清除", "Clear"),
            onConfirm = onClearUsage,
            onDismiss = { confirmClear = false },
        )
    }
}
