/*
 * Renders the model comparison screen: a prompt box, a toggle list of model profiles, the newest
 * comparison round and per-model reputation statistics. Only the prompt text and the chosen
 * profile ids are held locally. Sessions, reputations and the running flag come from the caller,
 * and the screen hands work back only through onRun and onResetReputation. Data flows one way: the
 * caller re-supplies sessions and reputations after a run, and this screen redraws from them.
 * StatusCard is a shared tinted banner used for verification, conclusion and empty-state messages.
 */
package com.lanlevio.futureai.feature.arena

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.reputation.ReputationView
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherCircularProgressIndicator
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.softSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

/** Model duel lab: pick two+ models, run independently, cross-review, objective-check, build reputation. */
@Composable
fun ArenaScreen(
    profiles: List<AiSettings>,
    sessions: List<ArenaSession>,
    reputations: List<ReputationView>,
    running: Boolean,
    onRun: (prompt: String, modelKeys: List<String>) -> Unit,
    onResetReputation: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every colour below is read from this spec, so both this screen and StatusCard follow the
    // current liquid theme.
    val spec = LocalLiquidSpec.current
    // The prompt lives only in composition, so it is lost when this screen leaves composition.
    var prompt by remember { mutableStateOf("") }
    // Starts at 88.dp and is replaced by the height that GatherPageHeader reports. The scroll
    // column's top padding depends on it, so content stays below the header.
    var headerHeight by remember { mutableStateOf(88.dp) }
    // Holds profile ids in tap order. The toggle below adds an id only when it is absent, so ids
    // never repeat. This list is what onRun receives as modelKeys.
    val selected = remember { mutableStateListOf<String>() }

    // The header slot sits outside the scrolling column, so the title and back button do not
    // scroll with the content.
    LiquidStage(
        modifier = modifier.fillMaxSize().statusBarsPadding(),
        header = {
            GatherPageHeader(
                title = "Model Arena",
                subtitle = appText("独立生成 · 交叉评审 · 客观验证 · 信誉回填", "Independent runs · cross-review · objective checks · reputation"),
                onBack = onBack,
                onHeightChanged = { headerHeight = it },
            )
        },
    ) {
        // Top padding is headerHeight plus 12.dp, for example 88 + 12 = 100.dp before the header
        // reports its height. The content scrolls with a 20.dp side inset.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = headerHeight + 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // Prompt input
            Column(
                modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(16.dp)).padding(13.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This label states the two-model minimum that the run button's enabled check
                // enforces.
                Text(appText("问题（至少选择两个模型）", "Prompt (select at least two models)"), color = spec.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // onValueChange keeps at most the first 2000 characters, so longer pasted text is
                // silently cut. The placeholder shows only while the prompt is blank, including
                // whitespace-only input.
                BasicTextField(
                    value = prompt, onValueChange = { prompt = it.take(2000) },
                    modifier = Modifier.fillMaxWidth().height(88.dp).clip(ContinuousCornerShape(12.dp))
                        .background(spec.surfaceTint.copy(alpha = 0.5f)).padding(11.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(color = spec.text, fontSize = 13.sp, lineHeight = 18.sp),
                    decorationBox = { inner ->
                        if (prompt.isBlank()) Text(appText("例如：计算 128 * 64 并说明步骤", "e.g. Calculate 128 × 64 and show your steps"), color = spec.muted, fontSize = 12.sp)
                        inner()
                    },
                )

                // Model selector
                profiles.forEach { profile ->
                    val isSelected = profile.id in selected
                    // A row is clickable when its profile isAvailableForRouting or is selected, so
                    // unavailable models cannot be newly selected but can be taken out. Tapping
                    // toggles the id in or out of selected, and the row tint reflects that state.
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(ContinuousCornerShape(11.dp))
                            .background(if (isSelected) spec.accent.copy(alpha = 0.18f) else spec.surfaceTint.copy(alpha = 0.4f))
                            .clickable(enabled = profile.isAvailableForRouting || isSelected) { if (isSelected) selected.remove(profile.id) else selected.add(profile.id) }
                            .padding(horizontal = 11.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Unavailable profiles are drawn in the muted colour and get a trailing
                        // "Unavailable" tag instead of disappearing.
                        Text("${profile.name} · ${profile.model}", color = if (profile.isAvailableForRouting) spec.text else spec.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        if (!profile.isAvailableForRouting) Text(appText("不可用", "Unavailable"), color = spec.muted, fontSize = 11.sp)
                    }
                }

                // The button is enabled only if no run is in progress, the prompt is not blank and
                // at least two models are selected. The caller receives the trimmed prompt and a
                // snapshot copy of the selection, not the live state list.
                GatherButton(
                    onClick = { onRun(prompt.trim(), selected.toList()) },
                    enabled = !running && prompt.isNotBlank() && selected.size >= 2,
                    modifier = Modifier.fillMaxWidth(),
                    shape = ContinuousCornerShape(12.dp),
                ) {
                    // While running is true the label becomes a spinner plus "Comparing…", and the
                    // enabled check keeps the button disabled.
                    if (running) {
                        GatherCircularProgressIndicator(modifier = Modifier.size(15.dp), color = FuturePalette.onAccent, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(9.dp)); Text(appText("竞技中…", "Comparing…"))
                    } else {
                        // The count updates live as rows are toggled, for example "Compare 3
                        // models".
                        Text(appText("开始对决（${selected.size} 个模型）", "Compare ${selected.size} models"))
                    }
                }
            }

            // Latest session
            sessions.firstOrNull()?.let { session ->
                Text(appText("最近一轮", "Latest round"), color = spec.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Only the first session in the list is rendered, under the "Latest round"
                // heading. An empty list hides this whole section.
                session.entries.forEach { entry ->
                    Column(
                        modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(14.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(entry.modelKey, color = spec.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                            // This is null when the session has no verification or has no result
                            // for this modelKey. In that case no badge is drawn, and a badge
                            // appears only for an explicit true or false.
                            val passed = session.verification?.perEntry?.get(entry.modelKey)
                            if (passed != null) {
                                Text(if (passed) appText("客观通过", "Verified") else appText("客观不符", "Not verified"), color = if (passed) spec.success else spec.danger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // An error takes precedence over the answer. If both are null, an empty
                        // text is shown.
                        if (entry.error != null) Text(appText("错误：${entry.error}", "Error: ${entry.error}"), color = spec.danger, fontSize = 11.sp)
                        else Text(entry.answer ?: "", color = spec.text, fontSize = 12.sp, lineHeight = 17.sp, maxLines = Int.MAX_VALUE)
                        // Each optional part starts with " · " so it can be joined directly onto
                        // the latency text. Missing token counts or cost are simply left out.
                        val tokens = buildString {
                            if (entry.promptTokens != null) append(appText(" · 输入 ${entry.promptTokens} tok", " · in ${entry.promptTokens} tok"))
                            if (entry.completionTokens != null) append(appText(" · 输出 ${entry.completionTokens} tok", " · out ${entry.completionTokens} tok"))
                            // Cost is printed with six decimals. For example, 0.0004 gives " ·
                            // ~$0.000400".
                            if (entry.costUsd != null) append(appText(" · 约 $" + "%.6f".format(entry.costUsd), " · ~$" + "%.6f".format(entry.costUsd)))
                        }
                        // Example: latencyMs 850 and promptTokens 120 with the other fields null
                        // give "Latency 850 ms · in 120 tok".
                        Text(appText("延迟 ${entry.latencyMs} ms", "Latency ${entry.latencyMs} ms") + tokens, color = spec.muted.copy(alpha = .75f), fontSize = 11.sp)
                    }
                }
                // Agreements and differences are each drawn only when non-empty. The Chinese text
                // joins items with a full-width semicolon and the English text uses "; ".
                session.review?.let { review ->
                    Column(
                        modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(14.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(appText("交叉评审 · ${review.reviewerModelKey}", "Cross-review · ${review.reviewerModelKey}"), color = spec.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        if (review.agreements.isNotEmpty()) Text(appText("一致：" + review.agreements.joinToString("；"), "Agreements: " + review.agreements.joinToString("; ")), color = spec.success, fontSize = 11.sp, lineHeight = 15.sp)
                        if (review.conflicts.isNotEmpty()) Text(appText("分歧：" + review.conflicts.joinToString("；"), "Differences: " + review.conflicts.joinToString("; ")), color = spec.warning, fontSize = 11.sp, lineHeight = 15.sp)
                        if (review.notes.isNotBlank()) Text(review.notes, color = spec.muted, fontSize = 11.sp, lineHeight = 14.sp)
                    }
                }
                // The overall verification result sets the card tint: green when passed, red with
                // red text when not.
                session.verification?.let { verification ->
                    StatusCard(appText("客观验证（${verification.method}）：${verification.detail}", "Objective check (${verification.method}): ${verification.detail}"), passed = verification.passed)
                }
                // A null recommendedModelKey is shown as "None". passed = null gives this card the
                // neutral accent tint.
                session.conclusion?.let { conclusion ->
                    StatusCard(appText("推荐：${conclusion.recommendedModelKey ?: "无"} · 置信度 ${conclusion.confidence} — ${conclusion.basis}", "Recommended: ${conclusion.recommendedModelKey ?: "None"} · confidence ${conclusion.confidence} — ${conclusion.basis}"), passed = null)
                }
            }

            // Reputation
            Text(appText("模型信誉（按任务类型 · 样本不足不计分）", "Model reputation (by task · insufficient samples are not scored)"), color = spec.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The empty-state card explains that scores build up per model and task type.
            if (reputations.isEmpty()) {
                StatusCard(appText("尚无信誉样本；完成任务或 Arena 对决后按（模型 × 任务类型）累计。", "No reputation data yet. Complete tasks or Arena rounds to build scores by model and task type."), passed = null)
            }
            // Reputations are drawn in the order the caller supplies; this screen does no sorting
            // or grouping.
            reputations.forEach { view ->
                Column(
                    modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(14.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${view.modelKey} · ${view.category}", color = spec.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        // The code relies on successRate being non-null whenever sufficientSamples
                        // is true; otherwise the !! throws. The percentage is truncated, so 0.876
                        // shows as 87%. Without enough samples, only the sample count is shown and
                        // no rate.
                        val rate = if (view.sufficientSamples) {
                            appText("成功率 ${(view.successRate!! * 100).toInt()}%", "Success ${(view.successRate!! * 100).toInt()}%")
                        } else {
                            appText("样本不足（${view.sampleSize}）", "Insufficient samples (${view.sampleSize})")
                        }
                        Text(rate, color = if (view.sufficientSamples) spec.success else spec.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // A null averageLatencyMs is shown as "—". totalCostUsd is always printed with
                    // six decimals.
                    Text(appText("样本 ${view.sampleSize} · 失败 ${view.failure} · 平均延迟 ${view.averageLatencyMs ?: "—"} ms · 累计费用 $" + "%.6f".format(view.totalCostUsd), "${view.sampleSize} samples · ${view.failure} failures · avg latency ${view.averageLatencyMs ?: "—"} ms · total cost $" + "%.6f".format(view.totalCostUsd)), color = spec.muted, fontSize = 11.sp)
                    // Each failure type appears as "key ×count". For example, a map {timeout=2}
                    // gives "Failure types: timeout ×2".
                    if (view.failureTypes.isNotEmpty()) {
                        Text(appText("失败类型：", "Failure types: ") + view.failureTypes.entries.joinToString("; ") { "${it.key} ×${it.value}" }, color = spec.muted.copy(alpha = .8f), fontSize = 11.sp)
                    }
                }
            }
            // Reset is delegated entirely to the caller. The list updates only when new
            // reputations are passed back in.
            GatherTextButton(onClick = onResetReputation, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(appText("重置全部信誉统计", "Reset all reputation data"), color = spec.danger, fontSize = 11.sp)
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Draws a full-width rounded message card. passed is three-valued: true gives a success tint,
 * false gives a danger tint with danger-coloured text, and null gives an accent tint with normal
 * text.
 */
@Composable
private fun StatusCard(text: String, passed: Boolean?) {
    val spec = LocalLiquidSpec.current
    // The tint is applied at 12% alpha for the fill and 40% alpha for the 1.dp border, so one
    // colour drives both.
    val tint = when (passed) { true -> spec.success; false -> spec.danger; null -> spec.accent }
    Text(
        text, color = if (passed == false) spec.danger else spec.text, fontSize = 11.sp, lineHeight = 15.sp,
        modifier = Modifier.fillMaxWidth().clip(ContinuousCornerShape(12.dp))
            .background(tint.copy(alpha = 0.12f))
            .border(1.dp, tint.copy(alpha = 0.4f), ContinuousCornerShape(12.dp)).padding(11.dp),
    )
}
