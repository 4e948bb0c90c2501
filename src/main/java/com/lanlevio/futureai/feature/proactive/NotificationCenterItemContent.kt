/*
 * Renders one proactive event as a card for a lazy list, reading the event at the index it is
 * given from the list held by the instance. The card stacks a header row with a severity dot,
 * title and status label, then the detail text, then an action row with snooze, mute and resolve
 * buttons, and finally an optional link to a related item. Every button and the link only pass the
 * event to a constructor callback, so all behaviour after a click is up to the caller. Colours
 * come from the LiquidSpec, and each label is passed to appText as a Chinese and an English
 * string.
 */
package com.lanlevio.futureai.feature.proactive

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveStatus
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.liquid.softSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText

/** Card shown for one proactive event in the notification center list. */
class NotificationCenterItemContent(
    private val items: List<ProactiveEvent>,
    private val spec: LiquidSpec,
    private val onOpenRelated: (ProactiveEvent) -> Unit,
    private val onSnooze: (ProactiveEvent) -> Unit,
    private val onMute: (ProactiveEvent) -> Unit,
    private val onResolve: (ProactiveEvent) -> Unit
) {
    /**
     * Being an operator invoke, an instance is called like a function with the item scope and
     * index, which fits an items(count) block of a lazy list.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
        val event = items[index]
        // Padding comes after softSurface in the chain, so the 13.dp inset falls inside the
        // rounded surface; spacedBy puts 4.dp between the header, detail, action row and link.
        Column(
            modifier = Modifier.fillMaxWidth().softSurface(ContinuousCornerShape(15.dp)).padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Severity indicator dot
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(ContinuousCornerShape(100.dp))
                        .background(severityColor(event.severity))
                )
                Spacer(Modifier.width(8.dp))
                // Weight 1f gives the title all the width left after the dot, the spacer and the
                // status label, which pushes that label to the row's right end.
                Text(
                    text = event.title,
                    modifier = Modifier.weight(1f),
                    color = spec.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Shows the status label in every state, so a snoozed event also gets the extra
                // label in the action row below.
                Text(
                    text = statusLabel(event.status),
                    color = spec.muted,
                    fontSize = 11.sp
                )
            }
            Text(
                text = event.detail,
                color = spec.muted,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With a type of X and 3 occurrences, the English text reads "X · 3 occurrences";
                // its weight pushes the buttons to the right.
                Text(
                    text = appText(
                        "${event.type} · 共 ${event.occurrences} 次",
                        "${event.type} · ${event.occurrences} occurrences"
                    ),
                    modifier = Modifier.weight(1f),
                    color = spec.muted.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
                if (event.status == ProactiveStatus.SNOOZED) {
                    Text(
                        text = appText(
                            "已稍后提醒",
                            "Snoozed"
                        ),
                        color = spec.muted,
                        fontSize = 11.sp
                    )
                }
                // All three buttons are shown whatever the status, so snoozing an event that is
                // already snoozed calls onSnooze again.
                GatherTextButton(onClick = { onSnooze(event) }) {
                    Text(
                        text = appText(
                            "稍后提醒",
                            "Snooze"
                        ),
                        color = spec.text,
                        fontSize = 11.sp
                    )
                }
                GatherTextButton(onClick = { onMute(event) }) {
                    Text(
                        text = appText(
                            "暂停此类",
                            "Mute type"
                        ),
                        color = spec.text,
                        fontSize = 11.sp
                    )
                }
                GatherTextButton(onClick = { onResolve(event) }) {
                    Text(
                        text = appText(
                            "确认完成",
                            "Resolve"
                        ),
                        color = spec.text,
                        fontSize = 11.sp
                    )
                }
            }
            // Exact, case-sensitive match: a check opens the health page, a task the task centre,
            // an update the settings' update section; any other relatedKind shows no link.
            val relatedLabel = when (event.relatedKind) {
                "CHECK" -> appText("查看健康检查 →", "Open health check →")
                "TASK" -> appText("查看关联任务 →", "Open related task →")
                "UPDATE" -> appText("前往更新 →", "Open updates →")
                else -> null
            }
            // When relatedKind matches none of the three kinds, nothing is drawn here, and the
            // card ends at the action row.
            if (relatedLabel != null) {
                // Only this text is clickable, so tapping elsewhere on the card does not call
                // onOpenRelated.
                Text(
                    text = relatedLabel,
                    modifier = Modifier.clickable { onOpenRelated(event) },
                    color = spec.cyan,
                    fontSize = 11.sp
                )
            }
        }
    }
}
