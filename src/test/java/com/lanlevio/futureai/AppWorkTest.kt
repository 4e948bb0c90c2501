package com.lanlevio.futureai

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.feature.chat.ChatRequestStatus
import com.lanlevio.futureai.feature.chat.appendCurrentAssistantDelta
import com.lanlevio.futureai.feature.chat.applyRequestStatus
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import com.lanlevio.futureai.stubs.ModelServerStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat page and the task centre of the running app, with a profile on the model stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
class AppWorkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        private lateinit var server: ModelServerStandIn

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ModelServerStandIn(port = 0, apiKey = STAND_IN_KEY, models = STAND_IN_MODELS).start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.close()
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        seedStandInProfile(server)
    }

    /** Two messages each stream a reply; after the activity is recreated the chat and its messages are back. */
    @Test
    fun twoMessagesStreamRepliesAndSurviveRecreation() {
        val controller = startApp()
        val viewModel = controller.get().viewModel
        compose.awaitMain { !viewModel.state.isLoading }
        for (text in listOf("first question", "second question")) {
            compose.onNodeWithTag("chat-input").performTextInput(text)
            compose.onNodeWithTag("chat-send").performClick()
            compose.awaitMain { viewModel.state.status == ChatRequestStatus.COMPLETED && viewModel.state.messages.last().text == text }
        }
        // A piece and a phase of the finished second reply (this view model's request 2) that land late change nothing.
        val sessionId = viewModel.state.activeSessionId
        // If the late piece were applied, the second reply's text would change. If the late phase
        // were applied, the status would fall back to RECEIVING_REPLY. The two asserts below catch
        // either case.
        viewModel.appendCurrentAssistantDelta(2L, sessionId, 3, "second question")
        viewModel.applyRequestStatus(2L, sessionId, ChatRequestStatus.RECEIVING_REPLY)
        assertEquals(ChatRequestStatus.COMPLETED, viewModel.state.status)
        // User and assistant pairs in send order, each reply equal to its question.
        val expected = listOf(
            MessageRole.USER to "first question", MessageRole.ASSISTANT to "first question",
            MessageRole.USER to "second question", MessageRole.ASSISTANT to "second question",
        )
        assertEquals(expected, viewModel.state.messages.map { it.role to it.text })

        // Recreation builds a new activity and view model. Once that view model has loaded, its
        // session id and messages must match those from before.
        controller.recreate()
        val restored = controller.get().viewModel
        compose.awaitMain { !restored.state.isLoading }
        assertEquals(sessionId, restored.state.activeSessionId)
        assertEquals(expected, restored.state.messages.map { it.role to it.text })
        compose.waitForIdle()
        // The question and its echoed reply both render this text, hence at least two nodes.
        assertTrue(compose.onAllNodesWithText("second question").fetchSemanticsNodes().size >= 2)
    }

    /** Top-bar task button → task centre: "add 17 and 25" is planned by the stand-in, reviewed, started, verified with 42. */
    @Test
    fun taskCentrePlansOnTheStandInAndEndsVerified() {
        // Plan review must be on, otherwise the plan would not have to wait in READY for the start
        // button.
        assertTrue(testApp.appPreferencesManager.load().requireTaskPlanReview)
        startApp()
        compose.onNodeWithContentDescription("taskbox").performClick()
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextInput("add 17 and 25")
        compose.onNodeWithText("规划任务").performClick()
        val engine = testApp.taskEngine
        // READY is where the reviewed plan waits until it is started from the screen.
        compose.awaitMain { engine.tasks.value.firstOrNull()?.task?.status == TaskStatus.READY }
        compose.onNodeWithText("计划已通过校验，检查步骤后点击开始执行").assertExists()

        // The start button can lie outside the visible area, so the scrollable container is
        // scrolled to it before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("开始执行"))
        compose.onNodeWithText("开始执行").performClick()
        // single() also fails if planning produced more than one task.
        compose.awaitMain { engine.tasks.value.single().task.status == TaskStatus.SUCCEEDED }
        val step = engine.tasks.value.single().steps.single()
        assertEquals("local.calculator", step.executorId)
        // The output doubles as the failure message, so a wrong sum shows what the calculator
        // returned; 17 + 25 must give 42.
        assertTrue(step.result!!.output, step.result!!.output.contains("42"))
        compose.waitForIdle()
        compose.onAllNodesWithText("已验证完成").onFirst().assertExists()
    }
}
