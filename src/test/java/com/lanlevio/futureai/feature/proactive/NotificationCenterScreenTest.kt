/*
 * Checks that each action on a notification card calls its own callback with the card's event.
 * Every callback appends a tagged string to one list, so a single final assertion proves both
 * which callbacks ran and the order of the clicks.
 */
package com.lanlevio.futureai.feature.proactive

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import com.lanlevio.futureai.domain.proactive.ProactiveStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationCenterScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun cardActionsReportTheEvent() {
        // The arguments are positional. Going by the expected "open:CHECK:storage.state", the
        // values "CHECK" and "storage.state" come back as relatedKind and relatedId.
        val event = ProactiveEvent(
            "e1", ProactiveEventType.HEALTH_ISSUE, "health-storage.state", "存储状态", "缓存占用较大", 2,
            1L, 1L, 1, ProactiveStatus.PENDING, "CHECK", "storage.state", null, null, false,
        )
        val calls = mutableListOf<String>()
        rule.setContent {
            NotificationCenterScreen(
                events = listOf(event),
                onResolve = { calls += "resolve:$it" },
                onMute = { calls += "mute:$it" },
                onSnooze = { calls += "snooze:$it" },
                onOpenRelated = { calls += "open:${it.relatedKind}:${it.relatedId}" },
                onBack = {},
            )
        }
        rule.onNodeWithText("存储状态").assertExists()
        rule.onNodeWithText("稍后提醒").performClick()
        rule.onNodeWithText("暂停此类").performClick()
        rule.onNodeWithText("确认完成").performClick()
        rule.onNodeWithText("查看健康检查 →").performClick()
        // The order matches the four clicks above, and the first three callbacks get the event id
        // "e1".
        assertEquals(listOf("snooze:e1", "mute:e1", "resolve:e1", "open:CHECK:storage.state"), calls)
    }
}
