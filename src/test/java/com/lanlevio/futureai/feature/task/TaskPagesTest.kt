/*
 * Runs the task centre and the phone operations page inside Compose. The task test builds a
 * file-backed repository, a TaskEngine on an IO scope and a fixed plan source, so planning needs
 * no network. It then follows one task from its goal through review to a verified result. The
 * phone test types text and waits until it reaches the clipboard.
 */
package com.lanlevio.futureai.feature.task

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.lanlevio.futureai.data.task.FileTaskRepository
import com.lanlevio.futureai.domain.task.BuiltInTaskToolRegistry
import com.lanlevio.futureai.domain.task.TaskAuthorizationPolicy
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.domain.task.TaskPlanResponse
import com.lanlevio.futureai.domain.task.TaskPlanSource
import com.lanlevio.futureai.domain.task.TaskPlannerUsage
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.domain.task.ToolDefinition
import com.lanlevio.futureai.feature.phone.PhoneOperationsScreen
import com.lanlevio.futureai.platform.notify.AndroidPhoneOperationNotifier
import com.lanlevio.futureai.platform.phone.AndroidPhoneActionGateway
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
class TaskPagesTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun taskCentrePlansWaitsForReviewThenRunsToVerified() {
        val repository = FileTaskRepository(File(context.filesDir, "tasks-ui.json"))
        // The engine runs its work on Dispatchers.IO under a SupervisorJob, which is why the test
        // polls with waitUntil instead of relying on waitForIdle alone.
        val engine = TaskEngine(repository, BuiltInTaskToolRegistry(repository), CoroutineScope(SupervisorJob() + Dispatchers.IO))
        // reviewPlanBeforeExecution = true stops a planned task at READY until "开始执行" is pressed,
        // and retainHistory keeps the finished task in engine.tasks. The remaining arguments are
        // positional.
        val policy = TaskEnginePolicy(true, TaskAuthorizationPolicy.CONFIRM_SIDE_EFFECTS, 12, 1, 30_000, 300_000, reviewPlanBeforeExecution = true, retainHistory = true)
        // Returns one fixed plan with one local.calculator step for "17 + 25" and two verification
        // rule ids, whatever goal is passed in.
        val source = object : TaskPlanSource {
            override suspend fun requestPlan(taskId: String, goal: String, tools: List<ToolDefinition>, maxSteps: Int) = TaskPlanResponse(
                """{"title":"求和","steps":[{"id":"s1","title":"计算 17 + 25","description":"本地计算","dependsOn":[],"executorId":"local.calculator","input":{"expression":"17 + 25"},"verificationRuleIds":["result.calculation-matches-expression","evidence.current-step"]}]}""",
                TaskPlannerUsage("stand-in", null, null, null, null, null),
            )
        }
        rule.setContent {
            TaskCenterScreen(engine = engine, policy = policy, onPlan = { goal, p -> engine.plan(goal, source, p) }, onBack = {})
        }
        // The goal is typed into the only editable node on the screen.
        rule.onNode(hasSetTextAction()).performTextInput("add 17 and 25")
        rule.onNodeWithText("规划任务").performClick()
        // Planning is asynchronous; the task appears in engine.tasks once the plan has been
        // accepted.
        rule.waitUntil(5_000) { engine.tasks.value.isNotEmpty() }
        rule.onNodeWithText("计划已通过校验，检查步骤后点击开始执行").assertExists()
        assertEquals(TaskStatus.READY, engine.tasks.value.single().task.status)

        // The start button can be below the fold, so the scrollable container is scrolled until
        // that node exists.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("开始执行"))
        rule.onNodeWithText("开始执行").performClick()
        rule.waitUntil(5_000) { engine.tasks.value.single().task.status == TaskStatus.SUCCEEDED }
        rule.waitForIdle()
        // The verified label can appear more than once, so only the first match is checked.
        rule.onAllNodesWithText("已验证完成").onFirst().assertExists()
    }

    @Test
    fun phonePageCopiesText() {
        val gateway = AndroidPhoneActionGateway(context)
        rule.setContent {
            PhoneOperationsScreen(gateway, AndroidPhoneOperationNotifier(context), preloadedStatus = null, onOpenTaskCenter = {}, onBack = {})
        }
        // The page scrolls until the text field with this label is in view, and only then is it
        // typed into.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("要复制或分享的文本"))
        rule.onNode(hasSetTextAction() and hasText("要复制或分享的文本")).performTextInput("from the phone page")
        rule.onNodeWithText("复制").performClick()
        // Clipboard writes are polled for up to 5 seconds rather than checked right after the
        // click.
        rule.waitUntil(5_000) {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString() == "from the phone page"
        }
    }
}
