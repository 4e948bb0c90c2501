/*
 * Owns every chat session in memory and drives the chat page's requests. Each change edits the
 * private store list through updateData; publish then rebuilds ChatUiState from store plus the
 * side fields, and persist queues a background save. loadSessions runs once from init, and until
 * it ends saving is off and newSession is deferred. A request resolves a Route, trims the history
 * to the session's context budget, appends a GENERATING assistant bubble and streams on the IO
 * dispatcher, with callbacks relaunched on the main scope. finishReply or cancel then settles the
 * request, removes it from activeRequests and records its usage.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.core.common.NetworkFailureKind
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.ai.AutomaticModelSelector
import com.lanlevio.futureai.domain.ai.ModelCandidate
import com.lanlevio.futureai.domain.ai.ModelCapabilityRegistry
import com.lanlevio.futureai.domain.ai.ModelRoutingRequest
import com.lanlevio.futureai.domain.ai.ModelSelection
import com.lanlevio.futureai.domain.ai.TaskClassifier
import com.lanlevio.futureai.domain.chat.ChatDraft
import com.lanlevio.futureai.domain.chat.ChatSessionData
import com.lanlevio.futureai.domain.chat.ChatSessionsLoad
import com.lanlevio.futureai.domain.chat.ChatSessionsRepository
import com.lanlevio.futureai.domain.chat.ChatSessionsSnapshot
import com.lanlevio.futureai.domain.model.ChatAttachment
import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.model.MessageStatus
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageRepository
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lets finishReply turn an error into notice text through the companion's mapping.
 */
private fun AppError.toUserMessage(): String = ChatViewModel.errorToUserMessage(this)

/**
 * Holds the chat sessions and runs the requests of the chat page. All calls come from the main
 * thread; provider callbacks arrive on IO threads and are moved to the main thread before they
 * touch the state.
 *
 * @param repository where the sessions are read from at start and saved to after each change.
 * @param usageRepository the usage ledger; one record is appended per request.
 * @param providerRegistry builds the provider of the chosen profile's protocol.
 * @param settingsManager the provider profiles and their request configuration.
 * @param preferences the current app preferences (routing mode, default model choice).
 */
class ChatViewModel(
    private val repository: ChatSessionsRepository,
    private val usageRepository: UsageRepository,
    private val providerRegistry: AiProviderRegistry,
    private val settingsManager: AiSettingsManager,
    private val preferences: () -> AppPreferences = { AppPreferences() },
) {
    // With SupervisorJob, a failing save or reply coroutine does not cancel its siblings.
    // Main.immediate runs a launch made from the main thread at once, without waiting for a
    // dispatch.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Compose-observable state; the root may hand it to pieces that take a MutableState. */
    val uiState: MutableState<ChatUiState> = mutableStateOf(ChatUiState())
    val state: ChatUiState get() = uiState.value
    internal val _state: ChatUiState get() = uiState.value
    // This is the only writer of uiState. Every call replaces the whole state value.
    internal fun setState(value: ChatUiState) {
        uiState.value = value
    }

    /** Status of the newest request of each session, restored when a session is selected again. */
    internal val requestStatusBySession: MutableMap<String, ChatRequestStatus> = mutableMapOf()

    // The source of truth for all sessions; its order is the drawer order, and new sessions are
    // prepended.
    private var store: List<ChatSessionData> = emptyList()
    private var activeId: String = ""
    // Set once loading has finished. It gates persist, send and newSession.
    private var loaded = false
    /** The saved history could not be read: nothing is saved so the original file stays intact. */
    private var loadFailed = false
    // Records a newSession call made before loading finished, so it can be replayed afterwards.
    private var freshChatPending = false
    private var profiles: List<AiSettings> = emptyList()
    // A one-shot model override. It is cleared after a send and when the active session changes or
    // is deleted.
    private var nextMessageModelId: String? = null
    private var notice: String? = null
    // Filled by the latest contextMessages call and copied into the state by publish.
    private var contextDetails: ContextUsageDetails? = null

    // Increases with every request, so callbacks from an older request carry a different id.
    private var requestCounter = 0L
    // Holds at most one running reply per session id; an entry's presence means that reply is
    // still running.
    private val activeRequests = mutableMapOf<String, ActiveRequest>()
    private var saveJob: Job? = null
    // Set by every persist call. The save loop repeats while it is true, so the newest snapshot is
    // the last one written.
    private var saveAgain = false

    // assistantIndex is where the streamed bubble sits in the session's messages. usage is written
    // by the provider callback on an IO thread, which is why it is atomic.
    private class ActiveRequest(
        val requestId: Long,
        val assistantIndex: Int,
        val route: Route,
        val startedAtMs: Long,
        val usage: AtomicReference<AiTokenUsage>,
    ) {
        /**
         * Assigned after launch returns; cancel and deleteSessions cancel the reply through it.
         */
        var job: Job? = null
    }

    private class Route(
        val candidate: ModelCandidate,
        val provider: AiProvider,
        val profile: AiSettings?,
    ) {
        /**
         * For example provider "P" and model "m" give "P / m". The label is stored as the bubble's
         * modelLabel and used as the author name in exports.
         */
        val label: String get() = "${candidate.providerName} / ${candidate.modelId}"
    }

    init {
        // If reading the profiles fails, the list is empty and the picker stays without choices.
        profiles = runCatching { settingsManager.profiles() }.getOrDefault(emptyList())
        rebuildModelChoices()
        // Loading runs in the background, and isLoading stays true until it ends.
        scope.launch { loadSessions() }
    }

    // region loading and saving

    private suspend fun loadSessions() {
        // A repository exception becomes a Failed result. Cancellation is rethrown so that
        // cancelling the scope still stops the coroutine.
        val result = try {
            repository.load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ChatSessionsLoad.Failed(e.message ?: e.javaClass.simpleName)
        }
        when (result) {
            is ChatSessionsLoad.Loaded -> {
                // A reply that was still streaming when the app stopped can't finish any more.
                store = result.snapshot.sessions.map { data ->
                    data.copy(messages = data.messages.map { if (it.status == MessageStatus.GENERATING) it.copy(status = MessageStatus.FAILED) else it })
                }
                // Without a stored active id, the newest non-archived session by updatedAt is
                // used, and then the empty string.
                activeId = result.snapshot.activeSessionId
                    ?: store.filter { !it.session.isArchived }.maxByOrNull { it.session.updatedAt }?.session?.id
                    ?: ""
                if (result.recoveredFromBackup) notice = "聊天历史已从备份恢复"
            }
            ChatSessionsLoad.Empty -> Unit
            is ChatSessionsLoad.Failed -> {
                // From here on persist does nothing and clearHistory refuses, so the unread file
                // is never replaced.
                loadFailed = true
                notice = "聊天历史读取失败，原文件已保留，本次对话不会保存：${result.message}".take(200)
            }
        }
        // Guarantees an active session for an empty history, a failed load or a stored id that no
        // longer exists.
        if (store.none { it.session.id == activeId }) {
            val data = newSessionData()
            store = listOf(data) + store
            activeId = data.session.id
        }
        // Set only once store is final, so the first save writes the whole list.
        loaded = true
        setState(_state.copy(isLoading = false))
        publish()
        // The deferred newSession may simply keep the session created just above, because that
        // session is empty.
        if (freshChatPending) {
            freshChatPending = false
            newSession()
        }
    }

    // The active id is saved only if it still exists; otherwise null, and the next load falls back
    // to the newest session.
    private fun snapshot(): ChatSessionsSnapshot = ChatSessionsSnapshot(activeId.takeIf { id -> store.any { it.session.id == id } }, store)

    /** Saves the sessions in the background; changes made while a save runs are saved right after it. */
    private fun persist() {
        // Nothing is saved before loading finishes or after a failed load.
        if (!loaded || loadFailed) return
        saveAgain = true
        // A running save loop will see saveAgain and write again, so two saves never run at once.
        if (saveJob?.isActive == true) return
        saveJob = scope.launch {
            while (saveAgain) {
                saveAgain = false
                // A thrown error and a false return both show the storage notice. The loop goes on
                // only if another persist arrived meanwhile.
                val saved = runCatching { repository.save(snapshot()) }.getOrDefault(false)
                if (!saved) {
                    notice = "聊天历史写入失败；请检查存储空间后重试"
                    publish()
                }
            }
        }
    }

    /** True while sessions are still being read or saved (tests wait on it). */
    internal val isSaving: Boolean get() = !loaded || saveJob?.isActive == true

    // endregion

    // region state helpers

    private fun activeData(): ChatSessionData? = store.firstOrNull { it.session.id == activeId }

    // Replaces the session with this id and reports whether it was found. It neither publishes nor
    // persists; callers decide that.
    private fun updateData(sessionId: String, change: (ChatSessionData) -> ChatSessionData): Boolean {
        var found = false
        store = store.map { data ->
            if (data.session.id == sessionId) {
                found = true
                change(data)
            } else {
                data
            }
        }
        return found
    }

    // With touch set, updatedAt moves to now. publish and persist run only when the session
    // exists.
    private fun updateSession(sessionId: String, touch: Boolean = false, change: (ChatSession) -> ChatSession): Boolean {
        val changed = updateData(sessionId) { data ->
            val session = change(data.session)
            data.copy(session = if (touch) session.copy(updatedAt = Instant.now()) else session)
        }
        if (changed) {
            publish()
            persist()
        }
        return changed
    }

    /** Rebuilds the page state from the sessions and the fields above. */
    private fun publish() {
        val active = activeData()
        val messages = active?.messages.orEmpty()
        // Draft previews collapse whitespace and keep 80 characters, e.g. "a\n\n  b" becomes "a
        // b". status prefers the recorded per-session status and otherwise derives it from the
        // last bubble. A saved message's index is its position within its own session.
        setState(
            _state.copy(
                sessions = store.map { it.session },
                activeSessionId = activeId,
                messages = messages,
                input = active?.draft?.text.orEmpty(),
                attachments = active?.draft?.attachments.orEmpty(),
                draftPreviews = store.mapNotNull { data ->
                    data.draft.text.replace(Regex("\\s+"), " ").trim().takeIf { it.isNotEmpty() }
                        ?.let { data.session.id to it.take(80) }
                }.toMap(),
                status = requestStatusBySession[activeId] ?: statusForMessages(messages),
                notice = notice,
                selectedModelId = active?.session?.modelProfileId ?: defaultModelChoiceId(),
                nextMessageModelId = nextMessageModelId,
                reasoningEffort = active?.session?.reasoningEffort.orEmpty(),
                serviceTier = active?.session?.serviceTier.orEmpty(),
                contextBudgetPercent = active?.session?.contextBudgetPercent ?: 100,
                contextDetails = contextDetails,
                systemInstruction = active?.session?.systemInstruction.orEmpty(),
                savedMessages = store.flatMap { data ->
                    data.messages.mapIndexedNotNull { index, message ->
                        if (message.isBookmarked) SavedMessageEntry(data.session.id, data.session.title, index, message) else null
                    }
                },
            ),
        )
    }

    /** The model choice a session uses until one is picked for it. */
    private fun defaultModelChoiceId(): String? {
        // In automatic mode the automatic choice is the default. Otherwise the preferred default
        // is used if it is still offered, then the last selected choice, then the first concrete
        // choice; with no choices the result is null.
        val prefs = preferences()
        if (prefs.usesAutomaticModelSelection()) return AUTOMATIC_MODEL_ID
        val ids = state.modelChoices.map { it.id }.toSet()
        return prefs.defaultModelChoiceId.takeIf { it in ids }
            ?: prefs.lastSelectedModelChoiceId.takeIf { it in ids }
            ?: state.modelChoices.firstOrNull { !it.isAutomatic }?.id
    }

    // Each new session gets a random UUID, the default title and no model, instruction, reasoning
    // effort or service tier of its own.
    private fun newSessionData(): ChatSessionData {
        val now = Instant.now()
        return ChatSessionData(
            session = ChatSession(
                id = UUID.randomUUID().toString(),
                title = DEFAULT_TITLE,
                createdAt = now,
                updatedAt = now,
                isPinned = false,
                isArchived = false,
                modelProfileId = null,
                systemInstruction = "",
                reasoningEffort = "",
                serviceTier = "",
                contextBudgetPercent = 100,
                sourceSessionId = null,
                sourceSessionTitle = null,
                sourceMessageIndex = null,
            ),
        )
    }

    // endregion

    // region notices

    fun showNotice(message: String) {
        notice = message
        publish()
    }

    fun dismissNotice() {
        notice = null
        publish()
    }

    // endregion

    // region drafts

    fun updateInput(value: String) {
        updateInputForSession(activeId, value)
    }

    /** Sets the draft of the given session; a session that no longer exists is ignored. */
    fun updateInputForSession(sessionId: String, value: String) {
        // Drafts live on each session, so switching sessions keeps every draft separately.
        if (updateData(sessionId) { it.copy(draft = it.draft.copy(text = value)) }) {
            publish()
            persist()
        }
    }

    fun addAttachments(attachments: List<ChatAttachment>) {
        if (attachments.isEmpty()) return
        // Attachments are deduplicated by localPath, keeping the first one, so picking the same
        // file twice adds it once.
        if (updateData(activeId) { it.copy(draft = it.draft.copy(attachments = (it.draft.attachments + attachments).distinctBy { a -> a.localPath })) }) {
            publish()
            persist()
        }
    }

    fun removeAttachment(index: Int) {
        // An index out of range leaves the list unchanged, but publish and persist still run
        // because the session exists.
        if (updateData(activeId) { data ->
                data.copy(draft = data.draft.copy(attachments = data.draft.attachments.filterIndexed { i, _ -> i != index }))
            }
        ) {
            publish()
            persist()
        }
    }

    // endregion

    // region sessions

    /** Opens an empty chat; an active chat that is still empty is kept instead of adding another. */
    fun newSession() {
        // Before loading, the store is still empty, so the request is only remembered.
        if (!loaded) {
            freshChatPending = true
            return
        }
        nextMessageModelId = null
        val current = activeData()
        // An empty, non-archived active chat is reused; the next-message override is still cleared
        // above.
        if (current != null && current.messages.isEmpty() && current.draft.text.isBlank() &&
            current.draft.attachments.isEmpty() && !current.session.isArchived
        ) {
            publish()
            return
        }
        val data = newSessionData()
        // The new session is prepended and becomes the active one.
        store = listOf(data) + store
        activeId = data.session.id
        publish()
        persist()
    }

    /** Called when the app is opened again after a long pause: the page starts with a fresh chat. */
    fun startFreshChatOnOpen() {
        newSession()
    }

    fun selectSession(sessionId: String) {
        // Unknown ids are ignored. persist saves the new active id.
        if (store.none { it.session.id == sessionId }) return
        if (sessionId != activeId) nextMessageModelId = null
        activeId = sessionId
        publish()
        persist()
    }

    fun renameSession(sessionId: String, title: String): Boolean {
        // Whitespace collapses and the title is cut to 80 characters, e.g. "  my\n chat " becomes
        // "my chat". A blank result is refused.
        val clean = title.replace(Regex("\\s+"), " ").trim().take(MAX_TITLE)
        if (clean.isEmpty()) return false
        return updateSession(sessionId) { it.copy(title = clean) }
    }

    fun toggleSessionPinned(sessionId: String): Boolean = updateSession(sessionId) { it.copy(isPinned = !it.isPinned) }

    /** Archives or restores a session; the active session can't be archived. */
    fun archiveSession(sessionId: String, archived: Boolean): Boolean {
        // A request to archive the active session is refused; restoring it is allowed.
        if (archived && sessionId == activeId) return false
        val session = store.firstOrNull { it.session.id == sessionId }?.session ?: return false
        // A request that changes nothing returns false and saves nothing.
        if (session.isArchived == archived) return false
        return updateSession(sessionId) { it.copy(isArchived = archived) }
    }

    fun archiveSessions(sessionIds: Set<String>, archived: Boolean): Int {
        // Skipped ids are unknown ones, ones already in the requested state, and the active id
        // when archiving. The return value is the number actually changed.
        val targets = store.filter { data ->
            data.session.id in sessionIds && data.session.isArchived != archived && !(archived && data.session.id == activeId)
        }.map { it.session.id }.toSet()
        if (targets.isEmpty()) return 0
        store = store.map { if (it.session.id in targets) it.copy(session = it.session.copy(isArchived = archived)) else it }
        publish()
        persist()
        return targets.size
    }

    fun deleteSession(sessionId: String): Boolean = deleteSessions(setOf(sessionId)) == 1

    /** Deletes sessions (a running reply of theirs is stopped); deleting the active one opens another. */
    fun deleteSessions(sessionIds: Set<String>): Int {
        val targets = store.map { it.session.id }.filter { it in sessionIds }.toSet()
        if (targets.isEmpty()) return 0
        // A running reply is cancelled and its status dropped before its session disappears.
        targets.forEach { id ->
            activeRequests.remove(id)?.job?.cancel()
            requestStatusBySession.remove(id)
        }
        store = store.filter { it.session.id !in targets }
        if (activeId in targets) {
            // The next active session is the newest non-archived one; if none is left, a new empty
            // session is added.
            val next = store.filter { !it.session.isArchived }.maxByOrNull { it.session.updatedAt }
                ?: newSessionData().also { store = listOf(it) + store }
            activeId = next.session.id
            nextMessageModelId = null
        }
        publish()
        persist()
        return targets.size
    }

    /** Copies a session (messages, settings and draft) as a new active session. */
    fun duplicateSession(sessionId: String): Boolean {
        val source = store.firstOrNull { it.session.id == sessionId } ?: return false
        val now = Instant.now()
        // The copy gets a new id and times, loses pin and archive flags, and records its source.
        // GENERATING bubbles become CANCELLED because no request runs for the copy. The draft is
        // copied with the rest of the data.
        val copy = source.copy(
            session = source.session.copy(
                id = UUID.randomUUID().toString(),
                title = "${source.session.title} (副本)".take(MAX_TITLE),
                createdAt = now,
                updatedAt = now,
                isPinned = false,
                isArchived = false,
                sourceSessionId = source.session.id,
                sourceSessionTitle = source.session.title,
            ),
            messages = source.messages.map { if (it.status == MessageStatus.GENERATING) it.copy(status = MessageStatus.CANCELLED) else it },
        )
        store = listOf(copy) + store
        activeId = copy.session.id
        publish()
        persist()
        return true
    }

    /**
     * Removes every session and starts one empty chat. Refused (false) while the saved history
     * could not be read, so the unread file is never overwritten.
     */
    suspend fun clearHistory(): Boolean {
        // Refused before loading finishes as well as after a failed load.
        if (!loaded || loadFailed) {
            showNotice("聊天历史读取失败，已暂停清除以保护原数据")
            return false
        }
        // Every running reply in every session is stopped.
        activeRequests.values.forEach { it.job?.cancel() }
        activeRequests.clear()
        requestStatusBySession.clear()
        val data = newSessionData()
        store = listOf(data)
        activeId = data.session.id
        nextMessageModelId = null
        contextDetails = null
        publish()
        // Waiting for a running save keeps it from writing the old list after the clear. The save
        // then runs directly, and its result is returned.
        saveJob?.join()
        return runCatching { repository.save(snapshot()) }.getOrDefault(false)
    }

    /** Session id → snippet of the first message or draft text that contains the query. */
    fun searchSessionContent(query: String): Map<String, String> {
        // A blank query matches nothing. Each session gives at most one snippet, searching its
        // messages first and its draft last.
        if (query.isBlank()) return emptyMap()
        return store.mapNotNull { data ->
            val texts = data.messages.asSequence().map { it.text } + sequenceOf(data.draft.text)
            texts.firstNotNullOfOrNull { searchSnippet(it, query) }?.let { data.session.id to it }
        }.toMap()
    }

    fun toggleBookmark(messageIndex: Int): Boolean = toggleBookmarkInSession(activeId, messageIndex)

    fun toggleBookmarkInSession(sessionId: String, messageIndex: Int): Boolean {
        var changed = false
        // changed is captured in the lambda because updateData only reports whether the session
        // exists, not whether the index was valid.
        updateData(sessionId) { data ->
            if (messageIndex !in data.messages.indices) return@updateData data
            changed = true
            data.copy(messages = data.messages.mapIndexed { i, m -> if (i == messageIndex) m.copy(isBookmarked = !m.isBookmarked) else m })
        }
        if (changed) {
            publish()
            persist()
        }
        return changed
    }

    /**
     * A plain-text document of the given sessions (title, instruction and each message with its
     * author), in stored order; empty when none of the ids exists.
     */
    fun exportSessionsDocument(sessionIds: Set<String>): String =
        store.filter { it.session.id in sessionIds }.joinToString("\n\n---\n\n") { data ->
            buildString {
                // Each section starts with the title and both Instant timestamps. The instruction
                // follows if it is not blank, then the messages with authors; attachments are
                // listed by name only.
                append("# ").append(data.session.title).append('\n')
                append("创建于 ").append(data.session.createdAt).append(" · 更新于 ").append(data.session.updatedAt).append('\n')
                if (data.session.systemInstruction.isNotBlank()) append("\n会话指令：\n").append(data.session.systemInstruction).append('\n')
                data.messages.forEach { message ->
                    val author = when (message.role) {
                        MessageRole.USER -> "我"
                        // Assistant messages are labelled with their stored route label when they
                        // have one.
                        MessageRole.ASSISTANT -> message.modelLabel ?: "AI"
                        MessageRole.SYSTEM -> "系统"
                    }
                    append("\n【").append(author).append("】\n").append(message.text).append('\n')
                    message.attachments.forEach { append("附件：").append(it.name).append('\n') }
                }
            }
        }

    /** Sets the active session's system instruction (at most 10 000 characters). */
    fun updateActiveSessionInstruction(instruction: String): Boolean =
        updateSession(activeId) { it.copy(systemInstruction = instruction.take(MAX_INSTRUCTION)) }

    // endregion

    // region model and inference options

    /** Rebuilds the picker's choices from the provider profiles. */
    fun setModelChoices(profiles: List<AiSettings>) {
        // These profiles feed both the picker and request routing.
        this.profiles = profiles
        rebuildModelChoices()
        publish()
    }

    private fun rebuildModelChoices() {
        // If the registry throws, there are no candidates and the picker is emptied.
        val candidates = runCatching { ModelCapabilityRegistry.fromProfiles(profiles) }.getOrDefault(emptyList())
        // Only enabled candidates are offered, deduplicated by id with the first one kept.
        val concrete = candidates.filter { it.enabled }.map { candidate ->
            ChatModelChoice(
                id = candidate.id,
                isAutomatic = false,
                profileId = candidate.profileId,
                providerName = candidate.providerName,
                modelId = candidate.modelId,
                displayName = candidate.modelId,
                supportsImages = candidate.supportsImages,
                contextWindowTokens = candidate.contextWindowTokens,
                tasks = candidate.tasks.toSet(),
                providerProtocol = profiles.firstOrNull { it.id == candidate.profileId }?.providerProtocol
                    ?: com.lanlevio.futureai.domain.ai.ProviderProtocol.OPENAI_COMPATIBLE,
            )
        }.distinctBy { it.id }
        // The automatic choice supports images if any concrete choice does, and carries the
        // largest known context window.
        val automatic = ChatModelChoice(
            id = AUTOMATIC_MODEL_ID,
            isAutomatic = true,
            profileId = "",
            providerName = "自动选模",
            modelId = "auto",
            displayName = "自动选模",
            supportsImages = concrete.any { it.supportsImages },
            contextWindowTokens = concrete.mapNotNull { it.contextWindowTokens }.maxOrNull(),
        )
        // Without any concrete choice, the automatic choice is not offered on its own either.
        setState(_state.copy(modelChoices = if (concrete.isEmpty()) emptyList() else listOf(automatic) + concrete))
    }

    /** Picks a model for the active chat, or for the next message only. */
    fun chooseModel(choiceId: String, forNextMessage: Boolean) {
        // Model changes are ignored while a reply is running.
        if (state.isBusy) return
        if (forNextMessage) {
            // Picking automatic for the next message clears the override, so the session's own
            // choice applies.
            nextMessageModelId = choiceId.takeIf { it != AUTOMATIC_MODEL_ID }
            publish()
        } else {
            nextMessageModelId = null
            // The session-wide choice is stored as modelProfileId, and it may be
            // AUTOMATIC_MODEL_ID.
            updateSession(activeId) { it.copy(modelProfileId = choiceId) }
        }
    }

    fun clearNextMessageModel() {
        nextMessageModelId = null
        publish()
    }

    /** Sets the reasoning depth and service tier of the active session. */
    fun setInferenceOptions(reasoningEffort: String, serviceTier: String): Boolean =
        updateSession(activeId) { it.copy(reasoningEffort = reasoningEffort.take(32), serviceTier = serviceTier.take(32)) }

    /** Sets how much of the model's context window the chat history may fill (50–100 %). */
    fun setContextBudgetPercent(percent: Int): Boolean =
        updateSession(activeId) { it.copy(contextBudgetPercent = percent.coerceIn(50, 100)) }

    // endregion

    // region requests

    /** Sends the active draft and streams the reply into a new assistant bubble. */
    fun send() {
        // Sending does nothing before loading finishes or while a reply is running.
        if (!loaded || state.isBusy) return
        val data = activeData() ?: return
        val text = data.draft.text.trim()
        val attachments = data.draft.attachments
        if (text.isEmpty() && attachments.isEmpty()) return
        // The draft text is trimmed, and the new user bubble is already SENT in the history that
        // is routed.
        val history = data.messages + ChatBubble(MessageRole.USER, text, MessageStatus.SENT, attachments)
        // If no model fits, route returns null before anything changes, so the draft and the
        // messages stay as they were.
        val route = route(data, history, nextMessageModelId ?: state.selectedModelId) ?: return
        nextMessageModelId = null
        updateData(data.session.id) {
            // The first message renames a default-titled chat to its first 24 characters, with
            // whitespace collapsed.
            val title = if (it.session.title == DEFAULT_TITLE && text.isNotEmpty()) {
                text.replace(Regex("\\s+"), " ").take(24)
            } else {
                it.session.title
            }
            // The user message is added and the draft cleared in a single update.
            it.copy(session = it.session.copy(title = title, updatedAt = Instant.now()), messages = history, draft = ChatDraft())
        }
        startReply(data.session.id, history, route)
    }

    /** Sends the user message at [index] again after its reply failed or was stopped. */
    fun retry(index: Int) {
        val data = activeData() ?: return
        // The history is kept up to and including that user message, which drops the failed or
        // stopped reply after it.
        if (state.isBusy || data.messages.getOrNull(index)?.role != MessageRole.USER) return
        rerun(data, data.messages.take(index + 1))
    }

    /** Drops the assistant reply at [index] (and what follows) and asks for a new one. */
    fun regenerate(index: Int) {
        val data = activeData() ?: return
        if (state.isBusy || data.messages.getOrNull(index)?.role != MessageRole.ASSISTANT) return
        val history = data.messages.take(index)
        // A reply that is not directly preceded by a user message is not regenerated.
        if (history.lastOrNull()?.role != MessageRole.USER) return
        rerun(data, history)
    }

    private fun rerun(data: ChatSessionData, history: List<ChatBubble>) {
        // Reruns route with the session's choice; the next-message override is neither used nor
        // cleared here.
        val route = route(data, history, state.selectedModelId) ?: return
        updateData(data.session.id) { it.copy(session = it.session.copy(updatedAt = Instant.now()), messages = history) }
        startReply(data.session.id, history, route)
    }

    /**
     * Puts the user message at [messageIndex] back into the draft and removes it and every later
     * message, so it can be edited and sent again.
     */
    fun editUserMessage(messageIndex: Int): Boolean {
        val data = activeData() ?: return false
        val message = data.messages.getOrNull(messageIndex) ?: return false
        if (state.isBusy || message.role != MessageRole.USER) return false
        // The recorded status is dropped so the status is derived again from the remaining
        // messages.
        requestStatusBySession.remove(activeId)
        updateData(activeId) {
            // The message and everything after it are removed. Its text and attachments replace
            // the current draft.
            it.copy(messages = it.messages.take(messageIndex), draft = ChatDraft(message.text, message.attachments))
        }
        publish()
        persist()
        return true
    }

    /** Stops the reply in flight; the bubble keeps what arrived and is marked CANCELLED. */
    fun cancel() {
        val sessionId = activeId
        // Only the active session's reply can be stopped; nothing happens when none is running.
        val request = activeRequests.remove(sessionId) ?: return
        request.job?.cancel()
        // The bubble keeps the text streamed so far and only its status changes.
        updateMessage(sessionId, request.assistantIndex) { it.copy(status = MessageStatus.CANCELLED) }
        requestStatusBySession[sessionId] = ChatRequestStatus.CANCELLED
        publish()
        persist()
        // The record is built now, so its duration ends at the moment of stopping.
        val record = usageRecord(request, sessionId, errorType = "Cancelled")
        scope.launch { appendStoppedRequestUsage(usageRepository, record) }
    }

    /** The request of the active session still running (neither finished nor stopped) is [requestId]. */
    internal fun isCurrentRequest(requestId: Long, sessionId: String): Boolean =
        sessionId == activeId && activeRequests[sessionId]?.requestId == requestId

    /** Appends a streamed piece to the active session's assistant bubble (null: the last one). */
    internal fun appendAssistantDelta(assistantIndex: Int?, delta: String) {
        // Only the active session is touched. A null index targets the last assistant bubble.
        val messages = activeData()?.messages ?: return
        val index = assistantIndex ?: messages.indexOfLast { it.role == MessageRole.ASSISTANT }
        if (messages.getOrNull(index)?.role != MessageRole.ASSISTANT) return
        updateMessage(activeId, index) { it.copy(text = it.text + delta) }
        // Only the messages are republished and nothing is saved, so each streamed piece avoids a
        // write; finishReply saves the final text.
        setState(_state.copy(messages = activeData()?.messages.orEmpty()))
    }

    // An index outside the messages leaves the session unchanged.
    private fun updateMessage(sessionId: String, index: Int, change: (ChatBubble) -> ChatBubble) {
        updateData(sessionId) { data ->
            if (index !in data.messages.indices) return@updateData data
            data.copy(messages = data.messages.mapIndexed { i, m -> if (i == index) change(m) else m })
        }
    }

    /**
     * Chooses the model for a request: the requested choice, or automatic routing. When none fits,
     * a usage record of the request that never ran is kept and a notice explains why.
     */
    private fun route(data: ChatSessionData, history: List<ChatBubble>, requested: String?): Route? {
        // A null choice or the automatic id leaves the choice to routing; any other id is passed
        // as a manual profile.
        val automatic = requested == null || requested == AUTOMATIC_MODEL_ID
        val candidates = runCatching { ModelCapabilityRegistry.fromProfiles(profiles) }.getOrDefault(emptyList())
        val prompt = history.lastOrNull()?.text.orEmpty()
        // The token estimate is scaled up by the budget share, e.g. 3 000 estimated tokens at 75 %
        // become 3 000 × 100 / 75 = 4 000.
        val selection = AutomaticModelSelector.select(
            ModelRoutingRequest(
                prompt = prompt,
                requiresImages = history.last().attachments.any { it.mimeType.startsWith("image/") },
                manualProfileId = if (automatic) null else requested,
                estimatedContextTokens = history.sumOf { TaskClassifier.estimateTokens(it.text) } *
                    100 / data.session.contextBudgetPercent.coerceIn(50, 100),
                preferredProfileId = preferences().defaultModelChoiceId.ifBlank { null },
            ),
            candidates,
        )
        // Any result other than Selected counts as no usable model.
        val candidate = (selection as? ModelSelection.Selected)?.candidate
        if (candidate == null) {
            val sessionId = data.session.id
            // The usage of the request that never ran is recorded in the background.
            scope.launch { recordRunRequestUsage(usageRepository, automatic, requested, sessionId) }
            showNotice(
                when {
                    profiles.isEmpty() -> "尚未配置 AI 服务，请先在设置中添加服务商"
                    automatic -> "没有可用的模型：请检查服务商配置与模型能力"
                    else -> "所选模型不可用，已保留草稿；请重新选择模型"
                },
            )
            return null
        }
        // A candidate whose profile is missing falls back to the OpenAI-compatible protocol.
        val profile = profiles.firstOrNull { it.id == candidate.profileId }
        val protocol = profile?.providerProtocol ?: com.lanlevio.futureai.domain.ai.ProviderProtocol.OPENAI_COMPATIBLE
        val session = data.session
        // The config joins the profile's instruction, long-term memory and the session
        // instruction, skipping blanks and separating with blank lines. The session's reasoning
        // effort and service tier override the config's when they are set.
        val provider = providerRegistry.create(protocol) {
            settingsManager.configFor(candidate.profileId, candidate.modelId)?.let { config ->
                config.copy(
                    systemInstruction = listOf(config.systemInstruction, memoryInstruction(), session.systemInstruction)
                        .filter { it.isNotBlank() }.joinToString("\n\n"),
                    reasoningEffort = session.reasoningEffort.ifBlank { null } ?: config.reasoningEffort,
                    serviceTier = session.serviceTier.ifBlank { null } ?: config.serviceTier,
                )
            }
        }
        return Route(candidate, provider, profile)
    }

    /** The saved long-term memory (settings, "加入长期记忆"), sent with every request; empty when none. */
    private fun memoryInstruction(): String =
        preferences().longTermMemory.trim().takeIf { it.isNotEmpty() }?.let { "长期记忆（用户保存的信息）：\n$it" }.orEmpty()

    /** Keeps the newest messages that fit the session's share of the model's context window. */
    private fun contextMessages(history: List<ChatBubble>, route: Route, budgetPercent: Int): List<ChatBubble> {
        // Only SENT bubbles with text or attachments are sent, so failed, stopped or streaming
        // bubbles are left out.
        val usable = history.filter { it.status == MessageStatus.SENT && (it.text.isNotBlank() || it.attachments.isNotEmpty()) }
        val window = route.candidate.contextWindowTokens
        // With an unknown window, every usable message is sent and no usage ratio is shown.
        if (window == null || window <= 0) {
            contextDetails = ContextUsageDetails(route.candidate.modelId, null, null)
            return usable
        }
        // For example an 8 000-token window at 75 % gives a budget of 6 000.
        val budget = window.toLong() * budgetPercent.coerceIn(50, 100) / 100
        var used = 0L
        val kept = ArrayDeque<ChatBubble>()
        // Walks from newest to oldest and stops at the first message that would overflow, e.g.
        // budget 6 000 with costs 5 000 then 2 000 keeps only the newest. Cost counts the text
        // only.
        for (message in usable.asReversed()) {
            val cost = TaskClassifier.estimateTokens(message.text).toLong()
            // The newest message is always sent, even when it alone exceeds the budget.
            if (kept.isNotEmpty() && used + cost > budget) break
            used += cost
            kept.addFirst(message)
        }
        // The share of the whole window that is used, clamped to 0–1.
        contextDetails = ContextUsageDetails(route.candidate.modelId, window, (used.toFloat() / window).coerceIn(0f, 1f))
        return kept.toList()
    }

    private fun startReply(sessionId: String, history: List<ChatBubble>, route: Route) {
        val budget = store.firstOrNull { it.session.id == sessionId }?.session?.contextBudgetPercent ?: 100
        // This runs before the assistant bubble exists and sets contextDetails, which the publish
        // below shows.
        val providerMessages = contextMessages(history, route, budget).map { it.toChatMessage() }
        val requestId = ++requestCounter
        // The assistant bubble goes right after the history, so its index equals the history size.
        val assistantIndex = history.size
        // The bubble is saved as GENERATING; a later load turns a leftover one into FAILED.
        updateData(sessionId) {
            it.copy(messages = history + ChatBubble(MessageRole.ASSISTANT, "", MessageStatus.GENERATING, modelLabel = route.label))
        }
        requestStatusBySession[sessionId] = ChatRequestStatus.REQUESTING
        publish()
        persist()
        val request = ActiveRequest(requestId, assistantIndex, route, System.currentTimeMillis(), AtomicReference())
        activeRequests[sessionId] = request
        // The request is registered before the job starts, so cancel can find it at once.
        request.job = scope.launch {
            val result = try {
                withContext(Dispatchers.IO) {
                    // The stream runs on the IO dispatcher. Each phase and delta callback
                    // relaunches on the main scope, carrying requestId and sessionId along.
                    route.provider.streamWithUsage(
                        providerMessages,
                        onPhase = { phase ->
                            scope.launch { applyRequestStatus(requestId, sessionId, phase.toChatRequestStatus()) }
                        },
                        onDelta = { delta ->
                            scope.launch { appendCurrentAssistantDelta(requestId, sessionId, assistantIndex, delta) }
                        },
                        onUsage = TokenUsageSink(request.usage),
                    )
                }
            } catch (e: CancellationException) {
                // A cancelled job skips finishReply; cancel or deleteSessions has already settled
                // the request.
                throw e
            } catch (e: Exception) {
                // Any other exception becomes an Unknown failure, so finishReply still runs.
                AppResult.failure(AppError.Unknown(e.message ?: e.javaClass.simpleName, e))
            }
            finishReply(sessionId, request, result)
        }
    }

    private fun finishReply(sessionId: String, request: ActiveRequest, result: AppResult<String>) {
        // A stopped or superseded request has already been settled.
        if (activeRequests[sessionId] !== request) return
        // Removing the entry first ends the busy state before the bubble is finalised.
        activeRequests.remove(sessionId)
        val errorType = when (result) {
            is AppResult.Success -> {
                updateMessage(sessionId, request.assistantIndex) {
                    // The returned text replaces the streamed text unless it is empty, in which
                    // case the streamed text stays.
                    it.copy(text = result.data.ifEmpty { it.text }, status = MessageStatus.SENT)
                }
                requestStatusBySession[sessionId] = ChatRequestStatus.COMPLETED
                null
            }
            is AppResult.Failure -> {
                // A Cancelled failure marks the bubble CANCELLED and shows no notice.
                val cancelled = result.error is AppError.Cancelled
                updateMessage(sessionId, request.assistantIndex) {
                    it.copy(status = if (cancelled) MessageStatus.CANCELLED else MessageStatus.FAILED)
                }
                requestStatusBySession[sessionId] = if (cancelled) ChatRequestStatus.CANCELLED else ChatRequestStatus.FAILED
                if (!cancelled) notice = result.error.toUserMessage()
                // The usage record's error type is the error's class name, e.g. "Http".
                result.error::class.simpleName ?: "Unknown"
            }
        }
        // updatedAt moves to now, so the session counts as the newest one.
        updateData(sessionId) { it.copy(session = it.session.copy(updatedAt = Instant.now())) }
        publish()
        persist()
        val record = usageRecord(request, sessionId, errorType)
        // Failures to append usage are swallowed.
        scope.launch { runCatching { usageRepository.append(record) } }
    }

    private fun usageRecord(request: ActiveRequest, sessionId: String, errorType: String?): UsageRecord {
        // If the provider never reported usage, this is null and both token counts stay null.
        val usage = request.usage.get()
        // The duration is clamped at zero in case the wall clock moves backwards.
        return UsageRecord(
            profileId = request.route.candidate.profileId,
            providerName = request.route.candidate.providerName,
            model = request.route.candidate.modelId,
            durationMs = (System.currentTimeMillis() - request.startedAtMs).coerceAtLeast(0),
            errorType = errorType,
            promptTokens = usage?.promptTokens,
            completionTokens = usage?.completionTokens,
            recordedAt = Instant.now().toString(),
            sessionId = sessionId,
            taskId = null,
            taskStepId = null,
        )
    }

    // endregion

    companion object {
        internal const val DEFAULT_TITLE = "新对话"
        private const val MAX_TITLE = 80
        private const val MAX_INSTRUCTION = 10_000

        /** A short Chinese sentence for an error, shown in notices and in the settings pages. */
        fun errorToUserMessage(error: AppError): String = when (error) {
            is AppError.Auth -> "API Key 无效或没有权限，请在设置中检查密钥" + error.statusCode.statusSuffix()
            AppError.Cancelled -> "请求已取消"
            is AppError.Configuration -> error.message
            is AppError.Http -> "请求失败（HTTP ${error.statusCode}）" + error.message.detailSuffix()
            is AppError.ModelUnavailable -> "模型不可用，请检查模型名称或换一个模型" + error.message.detailSuffix()
            is AppError.Network -> when (error.kind) {
                NetworkFailureKind.TIMEOUT -> "网络请求超时，请检查网络后重试"
                NetworkFailureKind.CONNECTION -> "无法连接服务商，请检查网络与服务地址"
            }
            is AppError.Parse -> "服务商返回的内容无法解析，请稍后重试"
            is AppError.RateLimited -> "请求过于频繁或额度不足，" +
                (error.retryAfterSeconds?.let { "请在 $it 秒后重试" } ?: "请稍后重试")
            is AppError.Server -> "服务商暂时不可用，请稍后重试" + error.statusCode.statusSuffix()
            is AppError.Unknown -> "发生未知错误" + error.message.detailSuffix()
        }

        /**
         * For example 401 gives "（HTTP 401）", and null gives an empty string.
         */
        private fun Int?.statusSuffix(): String = this?.let { "（HTTP $it）" }.orEmpty()

        /**
         * Detail is trimmed, dropped when blank, capped at 160 characters and prefixed with a
         * full-width colon.
         */
        private fun String?.detailSuffix(): String =
            this?.trim()?.takeIf { it.isNotEmpty() }?.let { "：${it.take(160)}" }.orEmpty()
    }
}
