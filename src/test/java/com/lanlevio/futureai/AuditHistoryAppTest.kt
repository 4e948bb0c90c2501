/*
 * Replays one settings visit in the running app and checks that the activity history lists it and
 * exports it. A provider on a closed loopback port makes the health check fail, a repair is tried
 * and every notification is confirmed. The history's rows are then compared with the exported
 * file. The helpers count matching nodes and tap a node once it exists.
 */
package com.lanlevio.futureai

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The activity history in the running app: what one settings visit did, resolved notifications included. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
class AuditHistoryAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * With substring true, a label that merely contains the text counts too.
     */
    private fun count(text: String, substring: Boolean = true) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    private fun tap(text: String) {
        compose.awaitMain { count(text) > 0 }
        // The click goes through the semantics action, so an off-screen node still gets it; the
        // first of several matches is used.
        compose.onAllNodes(hasText(text, substring = true)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun repairAndResolvedNotificationOfOneSettingsVisitShowInItsHistoryAndExport() {
        AndroidKeyStoreStandIn.install()
        // The provider check fails: nothing listens on this loopback port.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        testApp.appPreferencesManager.save(AppPreferences(onboardingDone = true, startupAnimationEnabled = false, startupUpdateCheck = false))
        testApp.settingsManager.save(
            AiSettings(name = "Closed", providerName = "Closed", baseUrl = "http://127.0.0.1:$port/v1", model = "m", apiKey = "k"),
        )
        val activity = startApp().get()
        compose.onNodeWithContentDescription("设置").performSemanticsAction(SemanticsActions.OnClick)
        tap("健康与自愈")
        tap("打开健康与自愈")
        tap("运行检查")
        tap("尝试修复")
        // The repair counts as done once its record file exists and no node shows the in-progress
        // label.
        compose.awaitMain { File(activity.filesDir, "repair_records.json").exists() && count("修复中…") == 0 }

        // Every event of the centre is resolved.
        tap("提醒中心（")
        // Each pass confirms one entry and waits for the count to drop. This way the same entry is
        // never tapped twice, and the loop ends when none is left.
        while (count("确认完成") > 0) {
            val pending = count("确认完成")
            tap("确认完成")
            compose.awaitMain { count("确认完成") < pending }
        }
        // Two back presses return to the page that holds the history entry.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        tap("审计与历史")
        tap("打开审计与历史")
        compose.awaitMain { count("修复", substring = false) > 0 && count("通知", substring = false) > 0 }
        // Exact matches only, giving the number of repair and notification rows on screen.
        val shown = count("修复", substring = false) + count("通知", substring = false)

        tap("导出")
        val document = File(activity.cacheDir, "activity-history.txt").apply { delete() }
        answerPicker(activity, document)
        // The export must hold four leading lines plus one line per counted row.
        compose.awaitMain { document.exists() && document.readLines().size == 4 + shown }
        val rows = document.readLines().drop(4)
        // Type tags padded by two spaces mark the repair and notification rows.
        assertTrue(rows.any { "  REPAIR  " in it } && rows.any { "  NOTIFY  " in it })
    }
}
