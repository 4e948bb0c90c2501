/*
 * Lays out the notification centre as a LiquidStage: a floating header with counts sits over a
 * LazyColumn of event cards, and the list's top padding follows the height the header reports.
 * Card drawing is handed to NotificationCenterItemContent, which gets the event list, the liquid
 * spec and four wrappers. Each wrapper builds an action object from one callback and the tapped
 * event, then invokes it at once. An empty list gets a single hint row in place of cards.
 */
package com.lanlevio.futureai.feature.proactive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveStatus
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.appText

/**
 * 提醒中心：按最近出现时间列出待处理与稍后提醒的事件（由 ProactiveEngine.center 给出）。
 * 每张卡片可稍后提醒、暂停此类、确认完成，并打开关联页面（检查项、任务或更新）。
 * 回调收到的是事件 id；打开关联页面时收到整个事件。
 */
@Composable
fun NotificationCenterScreen(
    events: List<ProactiveEvent>,
    onResolve: (String) -> Unit,
    onMute: (String) -> Unit,
    onSnooze: (String) -> Unit,
    onOpenRelated: (ProactiveEvent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    // Starts at 88.dp until the header reports its measured height.
    var headerHeight by remember { mutableStateOf(88.dp) }
    // Not remembered, so it is rebuilt on each recomposition and sees the current events and
    // callbacks.
    val itemContent = NotificationCenterItemContent(
        items = events,
        spec = spec,
        onOpenRelated = { NotificationCenterOpenRelatedAction(onOpenRelated, it)() },
        onSnooze = { NotificationCenterSnoozeAction(onSnooze, it)() },
        onMute = { NotificationCenterMuteAction(onMute, it)() },
        onResolve = { NotificationCenterResolveAction(onResolve, it)() },
    )
    // Counts PENDING only, while snoozed, muted and resolved events still count toward the total:
    // 2 pending and 1 snoozed gives "2 pending · 3 in total".
    val pending = events.count { it.status == ProactiveStatus.PENDING }
    LiquidStage(
        modifier = modifier.fillMaxSize().statusBarsPadding(),
        header = {
            GatherPageHeader(
                title = appText("提醒中心", "Notification centre"),
                subtitle = appText("$pending 条待处理 · 共 ${events.size} 条", "$pending pending · ${events.size} in total"),
                onBack = onBack,
                onHeightChanged = { headerHeight = it },
            )
        },
    ) {
        // The first card starts 12.dp below the floating header. With the starting value that is
        // 88 + 12 = 100.dp, until the header measures itself.
        LazyColumn(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = headerHeight + 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The hint row comes before the items block, which then adds nothing because its count
            // is 0.
            if (events.isEmpty()) {
                item {
                    Text(
                        appText("暂无提醒。健康问题、任务失败和可用更新会出现在这里。", "Nothing here. Health issues, failed tasks and available updates show up here."),
                        color = spec.muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 20.dp),
                    )
                }
            }
            // Keys come from eventId, so ids must be unique in the list, since LazyColumn rejects
            // duplicate keys. Stable keys let a card keep its place when events above it go away.
            items(
                count = events.size,
                key = { index -> events[index].eventId },
                contentType = NotificationCenterItemContentTypeAt(NotificationCenterNullContentType, events),
            ) { index ->
                itemContent(this, index)
            }
        }
    }
}

/** Label of an event's status in the centre. */
@Composable
fun statusLabel(status: ProactiveStatus): String = when (status) {
    // There is no else branch, so the when must name every status. A new ProactiveStatus value
    // stops compiling here until it gets a label.
    ProactiveStatus.PENDING -> appText("待处理", "Pending")
    ProactiveStatus.SNOOZED -> appText("稍后提醒", "Snoozed")
    ProactiveStatus.MUTED -> appText("已暂停", "Muted")
    ProactiveStatus.RESOLVED -> appText("已完成", "Resolved")
}

/** 3 and up is danger, 2 is warning, anything lower the accent. */
@Composable
fun severityColor(severity: Int): Color {
    val spec = LocalLiquidSpec.current
    return when {
        severity >= 3 -> spec.danger
        severity == 2 -> spec.warning
        else -> spec.accent
    }
}
