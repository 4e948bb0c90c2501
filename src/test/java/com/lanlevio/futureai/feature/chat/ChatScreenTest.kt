package com.lanlevio.futureai.feature.chat

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanlevio.futureai.core.security.AndroidKeystoreSecureValueStore
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.chat.FileChatSessionsRepository
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.data.usage.FileUsageRepository
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import com.lanlevio.futureai.stubs.ModelServerStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chat page itself: type, send, see the streamed reply; rename a chat from the drawer. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * The Compose rule hosts ChatScreen and supplies the node finders and waits used below.
     */
    @get:Rule
    val rule = createComposeRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ModelServerStandIn
    private lateinit var dir: File
    private lateinit var viewModel: ChatViewModel

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Port 0 lets the system pick a free port; baseUrl then carries it into the saved profile.
        server = ModelServerStandIn(port = 0, apiKey = "stand-in-key", models = listOf("stand-in-model")).start()
        dir = Files.createTempDirectory("chat-page").toFile()
        val settingsManager = AiSettingsManager(AndroidKeystoreSecureValueStore(context, "chat_page_secure"))
        // The profile uses the same key the server expects, so requests succeed.
        settingsManager.save(
            AiSettings(
                name = "Stand-in",
                providerName = "Stand-in",
                baseUrl = server.baseUrl,
                model = "stand-in-model",
                apiKey = "stand-in-key",
            ),
        )
        // A fresh view model each test, with its chat and usage files under the test's own
        // temporary directory.
        viewModel = ChatViewModel(
            repository = FileChatSessionsRepository(File(dir, "chat_sessions.json")),
            usageRepository = FileUsageRepository(File(dir, "usage.json")),
            providerRegistry = AiProviderRegistry(),
            settingsManager = settingsManager,
        )
    }

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    /** Work that finishes on IO threads resumes on the main looper, which this runs. */
    private fun awaitMain(condition: () -> Boolean) {
        // Each poll runs pending main-looper work before testing the condition; after 10,000 ms
        // the wait fails the test.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    }

    @Test
    fun sendStreamsTheReplyIntoThePageAndTheDrawerRenamesTheChat() {
        rule.setContent { ChatScreen(viewModel, onOpenSettings = {}) }
        // The view model loads stored sessions at start, and input before loading ends could be
        // lost or overwritten.
        awaitMain { !viewModel.state.isLoading }

        rule.onNodeWithTag("chat-input").performTextInput("hello from the page")
        rule.onNodeWithTag("chat-send").performClick()
        // COMPLETED means the streamed reply has ended; the following idle lets the page recompose
        // with the final text.
        awaitMain { viewModel.state.status == ChatRequestStatus.COMPLETED }
        rule.waitForIdle()
        // The chat title (taken from the first message), the user bubble and the echoing reply.
        assertEquals(3, rule.onAllNodesWithText("hello from the page").fetchSemanticsNodes().size)
        // The header shows the profile name and model joined by " / ".
        rule.onNodeWithText("Stand-in / stand-in-model").assertExists()

        rule.onNodeWithContentDescription("打开对话列表").performClick()
        rule.waitForIdle()
        // The session menu is found by its content description, which ends with the chat title
        // taken from the first message.
        rule.onNodeWithContentDescription("会话操作： hello from the page").performClick()
        rule.onNodeWithText("重命名对话").performClick()
        // Replaces the whole field text, so the title taken from the first message does not remain
        // in front of the new name.
        rule.onNodeWithTag("rename-chat-field").performTextReplacement("Renamed from the drawer")
        rule.onNodeWithText("保存名称").performClick()
        rule.waitForIdle()
        // The rename reaches view-model state and the drawer, and at least one node shows the new
        // title.
        assertEquals("Renamed from the drawer", viewModel.state.activeSession?.title)
        assertTrue(rule.onAllNodes(hasText("Renamed from the drawer")).fetchSemanticsNodes().isNotEmpty())
    }
}
