package com.lanlevio.futureai

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.data.chat.SystemInstructionLibraryStore
import com.lanlevio.futureai.domain.chat.PromptTemplate
import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate
import com.lanlevio.futureai.domain.model.MessageStatus
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.feature.chat.ChatScreenKeyHandler
import com.lanlevio.futureai.feature.chat.ChatViewModel
import com.lanlevio.futureai.feature.chat.searchConversation
import com.lanlevio.futureai.platform.files.AttachmentImporter
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import com.lanlevio.futureai.stubs.ModelServerStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The chat page's extras in the running app (MainActivity, a profile on the model stand-in):
 * search, saved messages, the instruction library, memory, the prompt library with its document,
 * Markdown with code copy, export, share, read aloud and attachments.
 */
@RunWith(RobolectricTestRunner::class)
class ChatExtrasAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ModelServerStandIn
    private lateinit var activity: MainActivity
    /**
     * Read on each access, so it follows the current activity's view model.
     */
    private val vm: ChatViewModel get() = activity.viewModel

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server = ModelServerStandIn(port = 0, apiKey = "stand-in-key", models = listOf("stand-in-model")).start()
        val app = RuntimeEnvironment.getApplication() as FutureAiApplication
        // Anthropic Messages reports usage on every stream, so the request's prompt size is visible.
        app.settingsManager.save(
            AiSettings(
                name = "Stand-in",
                providerName = "Stand-in",
                baseUrl = server.baseUrl,
                model = "stand-in-model",
                apiKey = "stand-in-key",
                providerProtocol = ProviderProtocol.ANTHROPIC_MESSAGES,
            ),
        )
        app.appPreferencesManager.save(AppPreferences(onboardingDone = true, startupUpdateCheck = false))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Moves the Compose test clock eight seconds before waiting for loading to end.
        compose.mainClock.advanceTimeBy(8_000)
        awaitMain { !vm.state.isLoading }
    }

    @After
    fun tearDown() {
        server.close()
    }

    /** Clicks through the node's click action, so a node scrolled out of its dialog still gets it. */
    private fun SemanticsNodeInteraction.tap() {
        performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun awaitMain(condition: () -> Boolean) {
        // Polls for at most 15 seconds. Each poll idles the Robolectric main looper first, so work
        // posted to the main thread runs before the condition is read.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    }

    private fun send(text: String) {
        // A send adds two messages, the user's and the reply. The wait ends when both exist and
        // the last one is SENT.
        val before = vm.state.messages.size
        // Replacement rather than input, so text left in the draft from an earlier step is
        // overwritten.
        compose.onNodeWithTag("chat-input").performTextReplacement(text)
        compose.onNodeWithTag("chat-send").tap()
        awaitMain { vm.state.messages.size == before + 2 && vm.state.messages.last().status == MessageStatus.SENT }
        compose.waitForIdle()
    }

    private fun openTool(label: String) {
        compose.onNodeWithContentDescription("聊天工具").tap()
        compose.onNodeWithText(label).tap()
        compose.waitForIdle()
    }

    @Test
    fun drawerAndConversationSearchAndSavedMessages() {
        send("alpha beta gamma delta epsilon zebra")
        val firstId = vm.state.activeSessionId
        compose.onNodeWithContentDescription("新建对话").tap()
        send("second chat")
        val secondId = vm.state.activeSessionId

        // A word of the older chat's message lists that chat (its title doesn't hold the word).
        compose.onNodeWithContentDescription("打开对话列表").tap()
        compose.onNodeWithTag("drawer-search").performTextInput("zebra")
        compose.waitForIdle()
        compose.onNodeWithContentDescription("会话操作： second chat").assertDoesNotExist()
        // Drawer titles are the first 24 characters of a chat's first message, so the title lacks
        // "zebra" and the match comes from the message content.
        compose.onNodeWithText("alpha beta gamma delta e").tap()
        awaitMain { vm.state.activeSessionId == firstId }
        // A blank query finds nothing; the in-chat search below behaves the same.
        assertTrue(vm.searchSessionContent("   ").isEmpty())

        // Search inside the chat: the hit in the reply jumps there and highlights it.
        openTool("搜索本对话")
        assertTrue(searchConversation(vm.state.messages, "  ").isEmpty())
        compose.onNodeWithTag("conversation-search-field").performTextInput("zebra")
        compose.waitForIdle()
        // The second message is the reply, tagged chat-message-1 because tags count from zero.
        compose.onNodeWithContentDescription("定位第 2 条消息").tap()
        compose.waitForIdle()
        compose.onNode(
            SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "搜索定位消息") and
                hasAnyDescendant(hasTestTag("chat-message-1")),
        ).assertExists()

        // Save a message, open it from another chat, then remove it from the list.
        compose.onNodeWithContentDescription("关闭搜索").tap()
        compose.onNodeWithTag("conversation-search").assertDoesNotExist()
        // Ctrl+F is the page's key for opening the search.
        val searchOpen = mutableStateOf(false)
        // A KEYCODE_F press with META_CTRL_ON is wrapped as a Compose KeyEvent and handed straight
        // to the handler. The handler must report the key as consumed and set the flag it was
        // given.
        val ctrlF = android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_F, 0, android.view.KeyEvent.META_CTRL_ON)
        assertTrue(ChatScreenKeyHandler(searchOpen)(KeyEvent(ctrlF)))
        assertTrue(searchOpen.value)
        // Scrolling to index 0 brings the first message's action button into the tree.
        compose.onNodeWithTag("chat-messages").performScrollToIndex(0)
        compose.onNodeWithContentDescription("消息操作 0").tap()
        compose.onNodeWithText("收藏").tap()
        awaitMain { vm.state.savedMessages.size == 1 }
        // Switching chats makes the locate step prove it can move back to the first chat.
        vm.selectSession(secondId)
        compose.waitForIdle()
        openTool("收藏的消息")
        compose.onNodeWithText("定位").tap()
        awaitMain { vm.state.activeSessionId == firstId }
        openTool("收藏的消息")
        compose.onNodeWithTag("saved-messages").assertExists()
        compose.onNodeWithText("删除").tap()
        awaitMain { vm.state.savedMessages.isEmpty() }
        // Removing the saved entry also clears the bookmark flag on the message itself.
        assertFalse(vm.state.messages[0].isBookmarked)
    }

    @Test
    fun templateFromTheLibraryAndMemoryReachTheRequest() {
        send("remember this fact")
        compose.onNodeWithContentDescription("消息操作 0").tap()
        compose.onNodeWithText("加入长期记忆").tap()
        // Both the live preference state and the stored preferences must hold the message text.
        awaitMain { activity.appPreferences.value.longTermMemory == "remember this fact" }
        assertEquals("remember this fact", activity.appPreferencesManager.load().longTermMemory)

        val instruction = "Always answer in the voice of a lighthouse keeper."
        openTool("本会话指令")
        compose.onNodeWithTag("open-instruction-library").tap()
        compose.waitForIdle()
        compose.onNodeWithTag("instruction-template-title").performTextInput("Lighthouse")
        compose.onNodeWithTag("instruction-template-text").performTextReplacement(instruction)
        compose.onNodeWithText("保存模板").tap()
        compose.waitForIdle()
        compose.onNodeWithText("Lighthouse · 通用").assertExists()
        compose.onNodeWithText("新对话").tap()
        awaitMain { vm.state.systemInstruction == instruction }

        send("hi there")
        // The ledger is read in the main thread's turn: the app's append holds its lock until the main thread resumes it.
        var records = emptyList<com.lanlevio.futureai.domain.usage.UsageRecord>()
        var reading: Job? = null
        awaitMain {
            // A new read is launched only when no earlier one is still running. On
            // Dispatchers.Main it runs while awaitMain idles the looper. Two records means one for
            // each sent message.
            if (reading?.isActive != true) reading = CoroutineScope(Dispatchers.Main).launch { records = activity.usageRepository.load().records }
            records.size == 2
        }
        // The second request's prompt holds the three chat messages plus the system text.
        val messageTokens = listOf("remember this fact", "remember this fact", "hi there").sumOf { (it.length + 3) / 4 }
        // Whatever the prompt holds beyond the message tokens is attributed to the system text.
        val systemTokens = records.last().promptTokens!! - messageTokens
        // The instruction (50 characters) and the memory (18) give a floor of 68 / 4 = 17 tokens.
        assertTrue("system tokens $systemTokens", systemTokens >= (instruction.length + "remember this fact".length) / 4)
        // The first request had no instruction or memory yet, so its prompt is exactly the 5
        // tokens of its one message.
        assertEquals(records.first().promptTokens, (("remember this fact".length + 3) / 4))
    }

    /** With four templates or fewer the library hides its search field, and its query stops filtering. */
    @Test
    fun instructionLibrarySearchEndsWithItsField() {
        // Five templates: four match "Alpha" and one does not.
        val templates = (1..4).map { SystemInstructionTemplate("a$it", "Alpha $it", "text $it", "通用") } +
            SystemInstructionTemplate("b", "Beta", "other", "通用")
        openTool("本会话指令")
        compose.onNodeWithTag("open-instruction-library").tap()
        compose.onNodeWithText("导入模板").tap()
        compose.onNodeWithText("粘贴导入内容").performTextInput(SystemInstructionLibraryStore.exportPortable(templates))
        compose.onNodeWithText("导入").tap()
        compose.onNodeWithText("搜索").performTextInput("Alpha")
        compose.onNodeWithText("Beta · 通用").assertDoesNotExist()
        // Deleting one leaves four templates, which hides the search field; Beta must then show
        // again despite the typed query.
        compose.onAllNodesWithText("删除").onFirst().tap()
        compose.onNodeWithText("Beta · 通用").assertExists()
    }

    /** The model picker's sheet grows from the model button to its full size. */
    @Test
    fun modelPickerSheetGrowsAsItOpens() {
        // With auto-advance off, the sheet's size can be sampled at 100 ms and again after another
        // second.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("chat-model-button").tap()
        compose.mainClock.advanceTimeBy(100)
        val opening = compose.onNodeWithTag("morphing-sheet").fetchSemanticsNode().size
        compose.mainClock.advanceTimeBy(1_000)
        val open = compose.onNodeWithTag("morphing-sheet").fetchSemanticsNode().size
        compose.mainClock.autoAdvance = true
        // Both width and height must be larger once fully open.
        assertTrue("$opening, then $open", opening.width < open.width && opening.height < open.height)
    }

    @Test
    fun customPromptIsCreatedInsertedExportedAndImported() {
        val store = activity.promptLibraryStore
        // A prompt without a title is refused by the store and by the editor.
        assertTrue(store.save(listOf(PromptTemplate("blank", "   ", "some text", "自定义"))))
        assertTrue(store.load().isEmpty())

        openTool("提示词库")
        compose.onNodeWithText("自定义").tap()
        compose.onNodeWithTag("prompt-add").tap()
        compose.onNodeWithTag("prompt-editor-text").performTextInput("Summarise this in three bullets.")
        // With text but no title, the editor's save stays disabled.
        compose.onNodeWithTag("prompt-editor-save").assertIsNotEnabled()
        compose.onNodeWithTag("prompt-editor-title").performTextInput("Three bullets")
        compose.onNodeWithTag("prompt-editor-save").tap()
        awaitMain { store.load().size == 1 }
        val prompt = store.load().single()
        compose.onNodeWithTag("prompt-${prompt.id}").assertExists()
        compose.onNodeWithText("插入").tap()
        awaitMain { vm.state.input == "Summarise this in three bullets." }

        val document = File(activity.cacheDir, "prompts.json").apply { delete() }
        openTool("提示词库")
        compose.onAllNodesWithText("自定义").onFirst().tap()
        compose.onNodeWithTag("prompt-more").tap()
        compose.onNodeWithText("导出自定义提示词").tap()
        // The pending picker is answered with the cache file, which the export must then write.
        answerPicker(activity, document)
        awaitMain { document.exists() && document.readText().contains("Three bullets") }

        // Delete it, then bring it back from the document.
        compose.onNodeWithText("删除").tap()
        // The first tap brings up more matching nodes; the last match is tapped to finish the
        // delete.
        compose.onAllNodesWithText("删除").onLast().tap()
        awaitMain { store.load().isEmpty() }
        compose.onNodeWithTag("prompt-more").tap()
        compose.onNodeWithText("导入提示词").tap()
        answerPicker(activity, document)
        awaitMain { store.load().map { it.title } == listOf("Three bullets") }
        // The notice reports the one imported prompt.
        assertEquals("已导入 1 项", vm.state.notice)
    }

    @Test
    fun markdownReplyCopiesItsCodeAndTheChatIsExportedSharedAndReadAloud() {
        // The echoed reply holds a fenced code block and a table, so both must render in the
        // reply.
        send("```kotlin\nval answer = 42\n```\n\n| name | value |\n| --- | ---: |\n| a | 1 |")
        compose.onNodeWithTag("markdown-table").assertExists()
        compose.onNodeWithText("复制代码").tap()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the code line is copied, without the fence lines or the language name.
        assertEquals("val answer = 42", clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        compose.onNodeWithContentDescription("消息操作 1").tap()
        compose.onNodeWithText("分享").tap()
        // Sharing must start a chooser intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        compose.onNodeWithContentDescription("消息操作 1").tap()
        compose.onNodeWithText("朗读").tap()
        compose.waitForIdle()
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Read aloud passes the reply's text, code included, to TextToSpeech.
        assertTrue(speech.lastSpokenText.contains("val answer = 42"))

        val document = File(activity.cacheDir, "chats.txt").apply { delete() }
        compose.onNodeWithContentDescription("打开对话列表").tap()
        compose.waitForIdle()
        // The line break in the title becomes a space, and the title is cut after 24 characters.
        compose.onNodeWithContentDescription("会话操作： ```kotlin val answer = 4").tap()
        compose.onNodeWithText("导出对话").tap()
        answerPicker(activity, document)
        awaitMain { document.exists() && document.readText().contains("val answer = 42") }
        awaitMain { vm.state.notice == "会话已导出" }
    }

    @Test
    fun attachmentIsCopiedAndAddedToTheDraft() {
        val source = File(activity.cacheDir, "notes.txt").apply { writeText("meeting at noon") }
        // The import hands the attachment to the main thread, which awaitMain runs.
        CoroutineScope(Dispatchers.IO).launch { importAndAddAttachments(activity, listOf(Uri.fromFile(source)), vm) }
        awaitMain { vm.state.attachments.size == 1 }
        val attachment = vm.state.attachments.single()
        assertEquals("notes.txt", attachment.name)
        assertEquals("meeting at noon", attachment.textContent)
        // The attachment is copied into the app's own attachments directory, not read in place.
        assertTrue(File(attachment.localPath).parentFile == File(activity.filesDir, "attachments"))
        // Importing a file that does not exist must fail.
        assertTrue(runCatching { AttachmentImporter.`import`(activity, Uri.fromFile(File(activity.cacheDir, "missing.txt"))) }.isFailure)
    }
}
