/*
 * Shows a list of audit entries that can be filtered by kind, inside a LiquidStage with a page
 * header carrying back and export actions. Two pieces of remembered state drive it. selectedKind
 * is set by the filter buttons and, together with entries, re-derives the filtered list.
 * headerHeight is reported by the header through onHeight and pushes the content down below it.
 * Each row's age is computed from the system clock at composition, so it changes only when that
 * row recomposes.
 */
package com.lanlevio.futureai.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LiquidObject
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.appText

/**
 * Formats the age of an entry (now minus its time). Returns "—" for zero or negative input. Otherwise shows "Nd Hh" from one day up, else "H:MM"
 * with minutes zero-padded and hours not. For example, 90061000 ms is 90061 s, which shows "1d
 * 1h", and 3900000 ms shows "1:05".
 */
private fun formatAuditTime(ms: Long): String {
    if (ms <= 0) return "—"
    val totalSec = ms / 1000
    // Taking the remainder by a day first keeps the hours within 0 to 23, so they are not counted
    // again after the days.
    val h = (totalSec % 86400) / 3600
    // Seconds are dropped, so any age from 1 ms up to 59999 ms shows "0:00", while zero or less
    // shows "—"; for example, 125000 ms is 125 s, which shows "0:02".
    val m = (totalSec % 3600) / 60
    val d = totalSec / 86400
    return if (d > 0) "${d}d ${h}h" else "$h:${if (m < 10) "0" else ""}$m"
}

@Composable
fun AuditScreen(
    entries: List<AuditEntry>,
    onExport: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    // "全部" serves as the all-kinds filter value and also as the first argument that appText gets
    // for that button.
    var selectedKind by remember { mutableStateOf("全部") }
    val filtered = remember(entries, selectedKind) {
        // The match is an exact string comparison, so entries whose kind is not one of the three
        // button kinds appear only under the all filter.
        if (selectedKind == "全部") entries else entries.filter { it.kind == selectedKind }
    }
    // 88 dp is a starting value used until the header reports its measured height through
    // onHeight.
    var headerHeight by remember { mutableStateOf(88.dp) }

    LiquidStage(
        modifier = modifier.fillMaxSize().systemBarsPadding(),
        {
            // The top padding is the header height plus 12 dp, so the filter row and list begin
            // below the header.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 20.dp, top = headerHeight + 12.dp, end = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is a kind value followed by its English label, and the kind value
                    // is also the first argument passed to appText.
                    listOf(
                        "全部" to "All",
                        "TASK" to "Tasks",
                        "REPAIR" to "Repairs",
                        "NOTIFY" to "Notifications",
                    ).forEach { (kind, label) ->
                        GatherTextButton(onClick = { selectedKind = kind }) {
                            // Only the button whose kind equals selectedKind is drawn in cyan,
                            // which marks the active filter.
                            Text(
                                appText(kind, label),
                                color = if (selectedKind == kind) spec.cyan else spec.muted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // The placeholder is added as an extra item only when the filtered list is
                    // empty, and items() then adds nothing after it.
                    if (filtered.isEmpty()) {
                        item {
                            Text(
                                appText("暂无记录。", "No history yet."),
                                color = spec.muted,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(vertical = 20.dp),
                            )
                        }
                    }
                    // Keying by id ties each row to its entry when the filter changes, and
                    // LazyColumn requires these ids to be unique among the shown items.
                    items(filtered, key = { it.id }) { e ->
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            // REPAIR is drawn in orange and NOTIFY in blue, while TASK and any
                            // unknown kind fall through to cyan.
                            LiquidObject(
                                title = auditKindLabel(e.kind),
                                subtitle = e.message,
                                status = formatAuditTime(System.currentTimeMillis() - e.atMs),
                                color = when (e.kind) {
                                    "REPAIR" -> spec.orange
                                    "NOTIFY" -> spec.blue
                                    else -> spec.cyan
                                },
                            )
                        }
                    }
                }
            }
        },
        header = {
            GatherPageHeader(
                title = appText("审计与历史", "Activity history"),
                subtitle = appText("任务 · 修复 · 通知", "Tasks · repairs · notifications"),
                onBack = onBack,
                onHeight = { headerHeight = it },
                actions = {
                    GatherTextButton(onClick = onExport) {
                        // The export action only calls onExport, and the caller does the
                        // exporting.
                        Text(appText("导出", "Export"), color = spec.cyan, fontSize = 11.sp)
                    }
                },
            )
        },
    )
}

/**
 * Unknown kinds are shown as their raw kind string, with no translation.
 */
@Composable
private fun auditKindLabel(kind: String): String = when (kind) {
    "TASK" -> appText("任务", "Task")
    "REPAIR" -> appText("修复", "Repair")
    "NOTIFY" -> appText("通知", "Notification")
    else -> kind
}
