/*
 * Shows a health dashboard built from caller-supplied data: a summary with a run button, one card
 * per check in the latest report, the unresolved issues and the repair records. Running and
 * repairing are guarded together. The run button stays disabled while a repair is in progress, and
 * every repair button stays disabled while a run or another repair is in progress. Running is a
 * local flag set around the suspend callback, and which repair is in progress comes from
 * `repairingCheckId`. At most one check card is expanded at a time, and an expanded card loads its
 * own history through the suspend loader. The small helpers at the end map status, outcome and
 * trigger enums to colours and labels and format timestamps.
 */
package com.lanlevio.futureai.feature.health

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.health.HealthCheckResult
import com.lanlevio.futureai.domain.health.HealthHistoryEntry
import com.lanlevio.futureai.domain.health.HealthIssue
import com.lanlevio.futureai.domain.health.HealthReport
import com.lanlevio.futureai.domain.health.HealthStatus
import com.lanlevio.futureai.domain.health.HealthTrigger
import com.lanlevio.futureai.domain.health.RepairOutcome
import com.lanlevio.futureai.domain.health.RepairRecord
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherCircularProgressIndicator
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.softSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 健康页：运行检查、查看最近一次报告、未解决的问题、每项检查的历史（点开该项时读取）与修复记录，
 * 对可自愈的检查项发起修复，并打开提醒中心。
 *
 * [onRunChecks] 运行全部检查并刷新页面数据（运行期间按钮显示进度）；[onRepair] 收到 checkId，
 * 修复进行中由 [repairingCheckId] 标出；[loadHistory] 读取一项检查的历史，最新在前。
 */
@Composable
fun HealthScreen(
    report: HealthReport?,
    issues: List<HealthIssue>,
    repairRecords: List<RepairRecord>,
    repairingCheckId: String?,
    centerEventCount: Int,
    onRunChecks: suspend () -> Unit,
    onRepair: (String) -> Unit,
    loadHistory: suspend (String) -> List<HealthHistoryEntry>,
    onOpenCenter: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shared theme spec supplies the success, warning, danger and muted colours that the
    // status helpers below also read.
    val spec = LocalLiquidSpec.current
    // The check run is launched in this composition-bound scope, so it is cancelled if the screen
    // leaves composition while checks are still running.
    val scope = rememberCoroutineScope()
    // Starts at 88 dp until the header reports its measured height. It is used as the content's
    // top padding so the scrolling column begins below the header.
    var headerHeight by remember { mutableStateOf(88.dp) }
    var running by remember { mutableStateOf(false) }
    // Holds a single check id, so expanding one card collapses any other.
    var expandedCheckId by remember { mutableStateOf<String?>(null) }
    // Recomputed only when a new `issues` list instance arrives. An issue counts as open while
    // `resolvedAtMs` is null.
    val openIssues = remember(issues) { issues.filter { it.resolvedAtMs == null } }

    LiquidStage(
        modifier = modifier.fillMaxSize().statusBarsPadding(),
        header = {
            GatherPageHeader(
                title = appText("健康与自愈", "Health"),
                subtitle = appText("自我诊断 · 有限修复 · 复检", "Diagnostics · limited repair · re-check"),
                onBack = onBack,
                onHeightChanged = { headerHeight = it },
                actions = {
                    GatherTextButton(onClick = onOpenCenter) {
                        Text(appText("提醒中心（$centerEventCount）", "Notifications ($centerEventCount)"), color = spec.cyan, fontSize = 11.sp)
                    }
                },
            )
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = headerHeight + 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // Summary and the run button
            Column(
                modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(16.dp)).padding(13.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The highest-severity status in the report. For results OK, UNVERIFIABLE and
                // WARNING, the ranks are 0, 1 and 2, so WARNING is picked. It is null when there
                // is no report.
                val worst = report?.results?.maxByOrNull { severityRank(it.status) }?.status
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(statusColor(worst))
                    Spacer(Modifier.width(8.dp))
                    // The count includes every non-OK result, UNVERIFIABLE ones too. For results
                    // OK, WARNING and UNVERIFIABLE, this reads "2 checks need attention".
                    Text(
                        text = when {
                            report == null -> appText("尚未检查", "Not checked yet")
                            worst == HealthStatus.OK -> appText("一切正常", "All checks passed")
                            else -> appText("${report.results.count { it.status != HealthStatus.OK }} 项需要关注", "${report.results.count { it.status != HealthStatus.OK }} checks need attention")
                        },
                        color = spec.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Shows the time, the trigger and the result count of the last report. It appears
                // only once a report exists.
                if (report != null) {
                    Text(
                        appText(
                            "最近检查：${formatTime(report.checkedAtMs)} · ${triggerLabel(report.trigger)} · ${report.results.size} 项",
                            "Last run: ${formatTime(report.checkedAtMs)} · ${triggerLabel(report.trigger)} · ${report.results.size} checks",
                        ),
                        color = spec.muted,
                        fontSize = 11.sp,
                    )
                }
                // The try/finally clears `running` whether `onRunChecks` returns, throws or is
                // cancelled, so the button cannot stay stuck on "Checking…".
                GatherButton(
                    onClick = {
                        scope.launch {
                            running = true
                            try { onRunChecks() } finally { running = false }
                        }
                    },
                    enabled = !running && repairingCheckId == null,
                    modifier = Modifier.fillMaxWidth(),
                    shape = ContinuousCornerShape(12.dp),
                ) {
                    if (running) {
                        GatherCircularProgressIndicator(modifier = Modifier.size(15.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(9.dp))
                        Text(appText("检查中…", "Checking…"))
                    } else {
                        Text(appText("运行检查", "Run checks"))
                    }
                }
            }

            // Report
            SectionTitle(appText("检查结果", "Results"))
            // The placeholder covers both a missing report and a report with no results. The loop
            // below then draws nothing.
            if (report == null || report.results.isEmpty()) {
                Text(appText("运行检查后在这里查看每一项的结果。", "Run the checks to see each result here."), color = spec.muted, fontSize = 12.sp)
            }
            // Each card gets the shared loader and its own expanded and repairing flags. Tapping
            // the expanded card collapses it, and tapping another card moves the expansion there.
            report?.results.orEmpty().forEach { result ->
                CheckCard(
                    result = result,
                    expanded = expandedCheckId == result.checkId,
                    repairing = repairingCheckId == result.checkId,
                    repairEnabled = repairingCheckId == null && !running,
                    onToggle = { expandedCheckId = if (expandedCheckId == result.checkId) null else result.checkId },
                    onRepair = { onRepair(result.checkId) },
                    loadHistory = loadHistory,
                )
            }

            // Open issues
            SectionTitle(appText("未解决的问题（${openIssues.size}）", "Open issues (${openIssues.size})"))
            // The issue count in the section title comes from the same filtered list, so the title
            // and the rows always agree.
            if (openIssues.isEmpty()) {
                Text(appText("没有未解决的问题。", "No open issues."), color = spec.muted, fontSize = 12.sp)
            }
            openIssues.forEach { issue ->
                Column(
                    modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(14.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(statusColor(issue.status))
                        Spacer(Modifier.width(8.dp))
                        // Issues show the raw check id rather than a title.
                        Text(issue.checkId, color = spec.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        Text(statusText(issue.status), color = statusColor(issue.status), fontSize = 11.sp)
                    }
                    Text(issue.detail, color = spec.muted, fontSize = 11.sp, lineHeight = 15.sp)
                    Text(
                        appText(
                            "首次发现 ${formatTime(issue.firstDetectedAtMs)} · 最近 ${formatTime(issue.lastSeenAtMs)} · 共 ${issue.occurrences} 次",
                            "First seen ${formatTime(issue.firstDetectedAtMs)} · last ${formatTime(issue.lastSeenAtMs)} · ${issue.occurrences} times",
                        ),
                        color = spec.muted.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                    )
                }
            }

            // Repair records
            SectionTitle(appText("修复记录", "Repairs"))
            // Records are drawn in the order the caller gives them.
            if (repairRecords.isEmpty()) {
                Text(appText("还没有修复记录。", "No repairs yet."), color = spec.muted, fontSize = 12.sp)
            }
            repairRecords.forEach { record ->
                Column(
                    modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(14.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(record.checkId, color = spec.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        // The outcome colour is success for REPAIRED and muted for SKIPPED. The
                        // remaining outcomes, FAILED and TIMED_OUT, fall through to danger.
                        Text(
                            outcomeText(record.outcome),
                            color = when (record.outcome) {
                                RepairOutcome.REPAIRED -> spec.success
                                RepairOutcome.SKIPPED -> spec.muted
                                else -> spec.danger
                            },
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(record.detail, color = spec.muted, fontSize = 11.sp, lineHeight = 15.sp)
                    /**
                     * The re-check suffix appears only when `recheckStatus` is non-null. The
                     * Chinese text uses the translated status, while the English text uses the raw
                     * enum name, e.g. "re-check WARNING".
                     */
                    Text(
                        appText(
                            "${formatTime(record.finishedAtMs)} · 第 ${record.attempt} 次 · ${record.repairId}" + (record.recheckStatus?.let { " · 复检 ${statusTextZh(it)}" } ?: ""),
                            "${formatTime(record.finishedAtMs)} · attempt ${record.attempt} · ${record.repairId}" + (record.recheckStatus?.let { " · re-check ${it.name}" } ?: ""),
                        ),
                        color = spec.muted.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/** One check of the report; tapping it shows its history. */
@Composable
private fun CheckCard(
    result: HealthCheckResult,
    expanded: Boolean,
    repairing: Boolean,
    repairEnabled: Boolean,
    onToggle: () -> Unit,
    onRepair: () -> Unit,
    loadHistory: suspend (String) -> List<HealthHistoryEntry>,
) {
    // A card for one check result. The repair state and the expanded state are both owned by
    // `HealthScreen`, and only the history list is local.
    val spec = LocalLiquidSpec.current
    // The whole card is the toggle target. Clicking the repair button is handled by that button
    // rather than toggling the card.
    Column(
        modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(14.dp)).clickable(onClick = onToggle).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(statusColor(result.status))
            Spacer(Modifier.width(8.dp))
            Text(result.title, color = spec.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(statusText(result.status), color = statusColor(result.status), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Text(result.detail, color = spec.muted, fontSize = 11.sp, lineHeight = 15.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the check id and how long the check took, in milliseconds.
            Text(
                "${result.checkId} · ${result.durationMs} ms",
                color = spec.muted.copy(alpha = 0.7f),
                fontSize = 11.sp,
                modifier = Modifier.weight(1f),
            )
            // While this check is being repaired, a spinner replaces the button. Otherwise the
            // repair button is shown only for checks that can self-heal, and it is greyed out
            // while anything else is running.
            if (repairing) {
                GatherCircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text(appText("修复中…", "Repairing…"), color = spec.muted, fontSize = 11.sp)
            } else if (result.canSelfHeal) {
                GatherTextButton(onClick = onRepair, enabled = repairEnabled) {
                    Text(appText("尝试修复", "Repair"), color = spec.cyan, fontSize = 11.sp)
                }
            }
        }
        // The history state exists only while the card is expanded. Collapsing drops it, so
        // reopening the card loads the history again.
        if (expanded) {
            // Keyed on the check id and the result's timestamp, so a newer report for the same
            // check resets the state to null (a spinner) and triggers a fresh load.
            var history by remember(result.checkId, result.checkedAtMs) { mutableStateOf<List<HealthHistoryEntry>?>(null) }
            LaunchedEffect(result.checkId, result.checkedAtMs) {
                // A failed load is turned into an empty list, so it shows as "No history yet"
                // rather than an error.
                history = runCatching { loadHistory(result.checkId) }.getOrDefault(emptyList())
            }
            Text(appText("历史", "History"), color = spec.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            // Copied to a local so the null and empty checks below can smart-cast.
            val entries = history
            when {
                entries == null -> GatherCircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp)
                entries.isEmpty() -> Text(appText("暂无历史。", "No history yet."), color = spec.muted, fontSize = 11.sp)
                else -> entries.forEach { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // History rows use a 7 dp dot, a little smaller than the default 9 dp on
                        // cards and issues.
                        StatusDot(statusColor(entry.status), 7)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "${formatTime(entry.checkedAtMs)} · ${entry.detail}",
                            color = spec.muted,
                            fontSize = 11.sp,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // A section heading in the theme's main text colour.
    Text(text, color = LocalLiquidSpec.current.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun StatusDot(color: Color, sizeDp: Int = 9) {
    // A coloured square with a corner radius larger than either dot size used here (7 or 9 dp).
    Box(Modifier.size(sizeDp.dp).clip(ContinuousCornerShape(100.dp)).background(color))
}

/**
 * Orders the statuses for picking the worst result. UNVERIFIABLE ranks above OK but below WARNING
 * and FAILED.
 */
private fun severityRank(status: HealthStatus): Int = when (status) {
    HealthStatus.OK -> 0
    HealthStatus.UNVERIFIABLE -> 1
    HealthStatus.WARNING -> 2
    HealthStatus.FAILED -> 3
}

@Composable
private fun statusColor(status: HealthStatus?): Color {
    val spec = LocalLiquidSpec.current
    return when (status) {
        HealthStatus.OK -> spec.success
        HealthStatus.WARNING -> spec.warning
        HealthStatus.FAILED -> spec.danger
        HealthStatus.UNVERIFIABLE, null -> spec.muted
    }
}

@Composable
private fun statusText(status: HealthStatus): String = appText(statusTextZh(status), when (status) {
    HealthStatus.OK -> "OK"
    HealthStatus.WARNING -> "Warning"
    HealthStatus.FAILED -> "Failed"
    HealthStatus.UNVERIFIABLE -> "Unverifiable"
})

/**
 * Plain (non-composable) Chinese status names, so they can be used inside string building outside
 * a composable call.
 */
private fun statusTextZh(status: HealthStatus): String = when (status) {
    HealthStatus.OK -> "正常"
    HealthStatus.WARNING -> "警告"
    HealthStatus.FAILED -> "失败"
    HealthStatus.UNVERIFIABLE -> "无法判断"
}

@Composable
private fun outcomeText(outcome: RepairOutcome): String = when (outcome) {
    RepairOutcome.REPAIRED -> appText("已修复", "Repaired")
    RepairOutcome.FAILED -> appText("未修复", "Not repaired")
    RepairOutcome.SKIPPED -> appText("已跳过", "Skipped")
    RepairOutcome.TIMED_OUT -> appText("超时", "Timed out")
}

@Composable
private fun triggerLabel(trigger: HealthTrigger): String = when (trigger) {
    HealthTrigger.STARTUP -> appText("启动时", "start-up")
    HealthTrigger.EVENT -> appText("事件", "event")
    HealthTrigger.PERIODIC -> appText("后台定时", "background")
    HealthTrigger.MANUAL -> appText("手动", "manual")
}

/**
 * Zero or a negative value shows a dash. Otherwise the time is formatted as month-day hour:minute
 * in the default locale and time zone, with no year. A new formatter is built on each call.
 */
private fun formatTime(ms: Long): String =
    if (ms <= 0) "—" else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
