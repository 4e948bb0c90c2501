package com.lanlevio.futureai.feature.chat

import android.content.Context
import android.os.Looper
import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.security.AndroidKeystoreSecureValueStore
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.chat.FileChatSessionsRepository
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.data.usage.FileUsageRepository
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.model.MessageStatus
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import com.lanlevio.futureai.stubs.ModelServerStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chat jobs through ChatViewModel, against the stand-in model server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    /**
     * Read through a getter, so each use gets the current Robolectric application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ModelServerStandIn
    private lateinit var dir: File
    private lateinit var settingsManager: AiSettingsManager

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The server accepts only GOOD_KEY, so saving any other key makes requests fail with an
        // auth error.
        server = ModelServerStandIn(port = 0, apiKey = GOOD_KEY, models = listOf("stand-in-model")).start()
        dir = Files.createTempDirectory("chat-test").toFile()
        settingsManager = AiSettingsManager(AndroidKeystoreSecureValueStore(context, "chat_test_secure"))
    }

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    /**
     * Fails at once if the profile was not saved, rather than letting a later send fail for an
     * unrelated reason.
     */
    private fun saveProfile(apiKey: String) {
        val result = settingsManager.save(
            AiSettings(
                name = "Stand-in",
                providerName = "Stand-in",
                baseUrl = server.baseUrl,
                model = "stand-in-model",
                apiKey = apiKey,
            ),
        )
        assertEquals(SettingsSaveResult.Saved, result)
    }

    /**
     * The ledger as a second instance reads it; null while the view model's instance is mid-write
     * (each instance's lock covers only its own file work).
     */
    private fun readLedger() = runCatching { runBlocking { FileUsageRepository(File(dir, "usage.json")).load() } }.getOrNull()

    /**
     * Both repositories point at fixed file names, so a second call reads what the first view
     * model wrote.
     */
    private fun newViewModel(): ChatViewModel {
        val viewModel = ChatViewModel(
            repository = FileChatSessionsRepository(File(dir, "chat_sessions.json")),
            usageRepository = FileUsageRepository(File(dir, "usage.json")),
            providerRegistry = AiProviderRegistry(),
            settingsManager = settingsManager,
        )
        // Returns only after sessions have loaded, so callers can send or select right away.
        awaitUntil { !viewModel.state.isLoading }
        return viewModel
    }

    /** Runs the main looper until [condition] holds; replies and saves finish on other threads. */
    private fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Polls every 10 ms; past the deadline check throws IllegalStateException with the timeout
        // in its message.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    /**
     * Waits for both the completed reply and the end of the session save, so the next say or a
     * reopen sees the stored messages.
     */
    private fun ChatViewModel.say(text: String) {
        updateInput(text)
        send()
        awaitUntil { state.status == ChatRequestStatus.COMPLETED && !isSaving }
    }

    @Test
    fun twoMessagesEachStreamAReplyAndComeBackInANewViewModel() {
        saveProfile(GOOD_KEY)
        val viewModel = newViewModel()
        viewModel.say("你好，第一条")
        viewModel.say("second message")

        val messages = viewModel.state.messages
        assertEquals(listOf(MessageRole.USER, MessageRole.ASSISTANT, MessageRole.USER, MessageRole.ASSISTANT), messages.map { it.role })
        assertTrue(messages.all { it.status == MessageStatus.SENT })
        assertTrue(messages[1].text, messages[1].text.contains("你好，第一条"))
        assertTrue(messages[3].text, messages[3].text.contains("second message"))
        assertEquals("", viewModel.state.input)
        // One usage record per request, appended after the reply.
        awaitUntil {
            // A null ledger means the view model's repository was writing at that moment; the poll
            // just tries again.
            val usage = readLedger() ?: return@awaitUntil false
            usage.records.count { it.errorType == null && it.sessionId == viewModel.state.activeSessionId } == 2
        }

        // A new view model over the same files reopens the same active session with the same
        // texts.
        val reopened = newViewModel()
        assertEquals(viewModel.state.activeSessionId, reopened.state.activeSessionId)
        assertEquals(messages.map { it.text }, reopened.state.messages.map { it.text })
    }

    @Test
    fun sessionsAreCreatedRenamedPinnedArchivedAndDeleted() {
        saveProfile(GOOD_KEY)
        val viewModel = newViewModel()
        viewModel.say("first chat")
        val first = viewModel.state.activeSessionId
        viewModel.newSession()
        val second = viewModel.state.activeSessionId
        assertNotEquals(first, second)
        viewModel.updateInput("draft of the second chat")
        assertEquals("draft of the second chat", viewModel.state.draftPreviews[second])

        // Runs of spaces collapse and ends are trimmed, so "  Renamed   chat " becomes "Renamed
        // chat".
        assertTrue(viewModel.renameSession(first, "  Renamed   chat "))
        assertTrue(viewModel.toggleSessionPinned(first))
        // The call returns false for the second chat and true for the first; a chat can be pinned
        // and archived at once.
        assertFalse(viewModel.archiveSession(second, true))
        assertTrue(viewModel.archiveSession(first, true))
        val archived = viewModel.state.sessions.first { it.id == first }
        assertEquals("Renamed chat", archived.title)
        assertTrue(archived.isPinned && archived.isArchived)
        // Unarchiving returns the first chat to the normal list before it is selected.
        assertTrue(viewModel.archiveSession(first, false))

        viewModel.selectSession(first)
        assertEquals("first chat", viewModel.state.messages.first().text)
        viewModel.selectSession(second)
        // Switching back restores the unsent draft kept per session in draftPreviews.
        assertEquals("draft of the second chat", viewModel.state.input)
        awaitUntil { !viewModel.isSaving }

        val reopened = newViewModel()
        assertEquals(setOf(first, second), reopened.state.sessions.map { it.id }.toSet())
        assertEquals("draft of the second chat", reopened.state.input)
        // Deleting the active second chat moves the active session to the first.
        assertTrue(reopened.deleteSession(second))
        assertEquals(first, reopened.state.activeSessionId)
        // Only known ids are counted, so the unknown "missing" adds nothing to the returned 1.
        assertEquals(1, reopened.deleteSessions(setOf(first, "missing")))
        // After both chats are gone the list still holds one session, and it has no messages.
        assertEquals(1, reopened.state.sessions.size)
        assertTrue(reopened.state.messages.isEmpty())
    }

    @Test
    fun cancelMarksTheReplyCancelled() {
        saveProfile(GOOD_KEY)
        val viewModel = newViewModel()
        viewModel.updateInput("please stop")
        viewModel.send()
        // The reply is still streaming when cancel is called, so isBusy is true here.
        assertTrue(viewModel.state.isBusy)
        viewModel.cancel()
        assertEquals(ChatRequestStatus.CANCELLED, viewModel.state.status)
        assertEquals(MessageStatus.CANCELLED, viewModel.state.messages.last().status)
        // A reply that still arrives afterwards changes nothing.
        awaitUntil {
            val records = readLedger()?.records.orEmpty()
            // The cancelled request is logged with errorType "Cancelled"; waiting for it and for
            // the save lets a late reply arrive before the checks below.
            records.any { it.errorType == "Cancelled" } && !viewModel.isSaving
        }
        assertEquals(MessageStatus.CANCELLED, viewModel.state.messages.last().status)
        assertEquals(ChatRequestStatus.CANCELLED, viewModel.state.status)
        // The stopped turn can be sent again.
        assertEquals(0, viewModel.state.retryUserIndex)
    }

    @Test
    fun aWrongKeyShowsTheErrorWording() {
        saveProfile("wrong-key")
        val viewModel = newViewModel()
        viewModel.updateInput("hello")
        viewModel.send()
        awaitUntil { viewModel.state.status == ChatRequestStatus.FAILED }
        assertEquals(MessageStatus.FAILED, viewModel.state.messages.last().status)
        // Only the part before the full-width parenthesis is compared, so details inside it may
        // differ from this 401 example.
        val expected = ChatViewModel.errorToUserMessage(AppError.Auth("", 401))
        assertTrue(viewModel.state.notice.orEmpty(), viewModel.state.notice.orEmpty().startsWith(expected.substringBefore("（")))
        assertEquals(0, viewModel.state.retryUserIndex)
    }

    @Test
    fun reopeningAfterMoreThanAMinuteStartsAFreshChat() {
        // Worked times: 1,030,000 is 30 s after 1,000,000 and keeps the chat; 1,100,000 is 70 s
        // after the second call and 100 s after the first, so it starts fresh.
        assertFalse(recordChatOpened(context, 1_000_000L))
        assertFalse(recordChatOpened(context, 1_030_000L))
        assertTrue(recordChatOpened(context, 1_100_000L))
        // A 50 s gap, 1,100,000 − 1,050,000 ms, is under a minute, so no fresh chat.
        assertFalse(ChatSessionOpenPolicy.shouldStartFresh(1_100_000L, 1_050_000L))

        saveProfile(GOOD_KEY)
        val viewModel = newViewModel()
        viewModel.say("an old chat")
        val old = viewModel.state.activeSessionId
        // The old chat has messages, so a new empty session becomes active.
        viewModel.startFreshChatOnOpen()
        assertNotEquals(old, viewModel.state.activeSessionId)
        assertTrue(viewModel.state.messages.isEmpty())
        // An empty chat is reused rather than piling up empty ones.
        val fresh = viewModel.state.activeSessionId
        // The active session is already empty, so it is kept instead of adding another.
        viewModel.startFreshChatOnOpen()
        assertEquals(fresh, viewModel.state.activeSessionId)
    }

    private companion object {
        const val GOOD_KEY = "stand-in-key"
    }
}
