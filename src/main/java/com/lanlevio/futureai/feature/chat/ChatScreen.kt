/*
 * Builds the chat page in Compose and connects it to a ChatViewModel. The first ChatScreen passes
 * each view-model method through as a callback and keeps the instruction templates from
 * SystemInstructionLibraryStore in local state. The second ChatScreen holds the flags for each
 * dialog and lays out the drawer, top bar, status line, message list and composer. A jump from
 * search or saved messages is stored in pendingJump; ChatMessageList reads it, scrolls to that
 * message, highlights it and clears it. ChatSessionOpenEffect records the time on start and stop,
 * and starts a fresh chat when recordChatOpened returns true.
 */
package com.lanlevio.futureai.feature.chat

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.lanlevio.futureai.data.chat.SystemInstructionLibraryStore
import com.lanlevio.futureai.domain.chat.PromptTemplate
import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate
import com.lanlevio.futureai.domain.model.ChatAttachment
import com.lanlevio.futureai.feature.instructions.InstructionTemplateLibraryDialog
import com.lanlevio.futureai.ui.components.ContinuousNavigationDrawer
import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherDropdownMenu
import com.lanlevio.futureai.ui.components.GatherDropdownMenuItem
import com.lanlevio.futureai.ui.components.GatherIconButton
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.components.rememberContinuousDrawerState
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureBackdrop
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText
import kotlinx.coroutines.launch

/**
 * The chat page bound to a [ChatViewModel]. The parameters after [modifier] are the places of
 * features the root provides (attachments, export, sharing, read aloud, memory, the custom
 * prompts with their documents, the instruction template library); each is left out of the page
 * while it is null. Search, saved messages and the session instruction work on the view model.
 */
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onExportSessions: ((Set<String>) -> Unit)? = null,
    onShareMessage: ((String) -> Unit)? = null,
    speakingMessageKey: String? = null,
    onSpeak: ((String, String) -> Unit)? = null,
    onRememberMessage: ((String) -> Unit)? = null,
    topBarActions: @Composable RowScope.() -> Unit = {},
    customPrompts: List<PromptTemplate> = emptyList(),
    onSaveCustomPrompts: ((List<PromptTemplate>) -> Boolean)? = null,
    onImportPrompts: (() -> Unit)? = null,
    onExportPrompts: (() -> Unit)? = null,
    instructionLibrary: SystemInstructionLibraryStore? = null,
    onApplyGlobalInstruction: ((String) -> Unit)? = null,
) {
    // The state is keyed on the store instance, so a different store resets the list from that
    // store. With no store the list is empty.
    val templates = remember(instructionLibrary) { mutableStateOf(instructionLibrary?.load().orEmpty()) }
    // Returns true only when a store exists and its save succeeds. It then reloads the list from
    // the store, so the page shows what was stored rather than the list that was passed in. A null
    // store or a failed save returns false and leaves the state unchanged.
    fun saveTemplates(list: List<SystemInstructionTemplate>): Boolean =
        instructionLibrary?.save(list) == true && run {
            templates.value = instructionLibrary.load()
            true
        }
    // Reads the current uiState value and hands the view-model methods to the stateless overload
    // as callbacks.
    ChatScreen(
        state = viewModel.uiState.value,
        onSend = viewModel::send,
        onCancel = viewModel::cancel,
        onInputChange = viewModel::updateInput,
        onRemoveAttachment = viewModel::removeAttachment,
        onRetry = viewModel::retry,
        onRegenerate = viewModel::regenerate,
        onEditMessage = { viewModel.editUserMessage(it) },
        onToggleBookmark = { viewModel.toggleBookmark(it) },
        onNewSession = viewModel::newSession,
        onSelectSession = viewModel::selectSession,
        onRenameSession = viewModel::renameSession,
        onTogglePinned = viewModel::toggleSessionPinned,
        onArchiveSession = viewModel::archiveSession,
        onArchiveSessions = viewModel::archiveSessions,
        onDeleteSession = viewModel::deleteSession,
        onDeleteSessions = viewModel::deleteSessions,
        onDuplicateSession = viewModel::duplicateSession,
        onSearchContent = viewModel::searchSessionContent,
        onChooseModel = viewModel::chooseModel,
        onClearNextModel = viewModel::clearNextMessageModel,
        onSetInferenceOptions = viewModel::setInferenceOptions,
        onSetContextBudget = viewModel::setContextBudgetPercent,
        onDismissNotice = viewModel::dismissNotice,
        onFreshChatOnOpen = viewModel::startFreshChatOnOpen,
        onOpenSettings = onOpenSettings,
        modifier = modifier,
        onAttach = onAttach,
        onExportSessions = onExportSessions,
        onShareMessage = onShareMessage,
        speakingMessageKey = speakingMessageKey,
        onSpeak = onSpeak,
        onRememberMessage = onRememberMessage,
        topBarActions = topBarActions,
        onToggleBookmarkInSession = viewModel::toggleBookmarkInSession,
        onUpdateInstruction = viewModel::updateActiveSessionInstruction,
        instructionTemplates = templates.value,
        onSaveInstructionTemplate = if (instructionLibrary == null) null else { template ->
            val list = templates.value
            // Upserts by id. A matching template is replaced in place and the order is kept; a new
            // id is appended. For example, [a, b] with a new b′ gives [a, b′], and a new c gives
            // [a, b, c].
            saveTemplates(if (list.any { it.id == template.id }) list.map { if (it.id == template.id) template else it } else list + template)
        },
        onDeleteInstructionTemplate = { id -> saveTemplates(templates.value.filter { it.id != id }) },
        onImportInstructionTemplates = { text ->
            SystemInstructionLibraryStore.importPortable(text).fold(
                onSuccess = { imported ->
                    val existing = templates.value.map { it.id }.toMutableSet()
                    val accepted = imported.filter { existing.add(it.id) }
                        .take((SystemInstructionLibraryStore.MAX_COUNT - templates.value.size).coerceAtLeast(0))
                    when {
                        // The import keeps only ids that are not yet in the library. Because
                        // existing.add returns false for a repeat, a duplicate within the import
                        // also keeps only its first copy. The result is cut to the room left under
                        // MAX_COUNT, floored at 0, so a library holding MAX_COUNT − 2 accepts at
                        // most 2. A parse failure returns its message cut to 120 characters, or a
                        // fallback text.
                        accepted.isEmpty() -> "没有新增模板；已存在的 ID 或已满的模板库会被跳过"
                        // Saves the merged list and reports how many were added. A false save
                        // falls through to the storage-error message.
                        saveTemplates(templates.value + accepted) -> "已导入 ${accepted.size} 项"
                        else -> "导入未保存，请检查设备存储空间"
                    }
                },
                onFailure = { it.message?.take(120) ?: "模板内容无效" },
            )
        },
        onApplyGlobalInstruction = onApplyGlobalInstruction,
        customPrompts = customPrompts,
        onSaveCustomPrompts = onSaveCustomPrompts,
        onImportPrompts = onImportPrompts,
        onExportPrompts = onExportPrompts,
        onShowNotice = viewModel::showNotice,
    )
}

/**
 * The chat page: the session drawer, the top bar with the model button, the request status and
 * notice line, the messages, and the composer.
 */
@Composable
fun ChatScreen(
    state: ChatUiState,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onInputChange: (String) -> Unit,
    onRemoveAttachment: (Int) -> Unit,
    onRetry: (Int) -> Unit,
    onRegenerate: (Int) -> Unit,
    onEditMessage: (Int) -> Unit,
    onToggleBookmark: (Int) -> Unit,
    onNewSession: () -> Unit,
    onSelectSession: (String) -> Unit,
    onRenameSession: (String, String) -> Boolean,
    onTogglePinned: (String) -> Boolean,
    onArchiveSession: (String, Boolean) -> Boolean,
    onArchiveSessions: (Set<String>, Boolean) -> Int,
    onDeleteSession: (String) -> Boolean,
    onDeleteSessions: (Set<String>) -> Int,
    onDuplicateSession: (String) -> Boolean,
    onSearchContent: (String) -> Map<String, String>,
    onChooseModel: (String, Boolean) -> Unit,
    onClearNextModel: () -> Unit,
    onSetInferenceOptions: (String, String) -> Boolean,
    onSetContextBudget: (Int) -> Boolean,
    onDismissNotice: () -> Unit,
    onFreshChatOnOpen: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onExportSessions: ((Set<String>) -> Unit)? = null,
    onShareMessage: ((String) -> Unit)? = null,
    speakingMessageKey: String? = null,
    onSpeak: ((String, String) -> Unit)? = null,
    onRememberMessage: ((String) -> Unit)? = null,
    topBarActions: @Composable RowScope.() -> Unit = {},
    onToggleBookmarkInSession: (String, Int) -> Boolean = { _, _ -> false },
    onUpdateInstruction: (String) -> Boolean = { false },
    instructionTemplates: List<SystemInstructionTemplate> = emptyList(),
    onSaveInstructionTemplate: ((SystemInstructionTemplate) -> Boolean)? = null,
    onDeleteInstructionTemplate: (String) -> Boolean = { false },
    onImportInstructionTemplates: (String) -> String = { "" },
    onApplyGlobalInstruction: ((String) -> Unit)? = null,
    customPrompts: List<PromptTemplate> = emptyList(),
    onSaveCustomPrompts: ((List<PromptTemplate>) -> Boolean)? = null,
    onImportPrompts: (() -> Unit)? = null,
    onExportPrompts: (() -> Unit)? = null,
    onShowNotice: (String) -> Unit = {},
) {
    // The theme values used for the drawer sheet background.
    val liquid = LocalLiquidSpec.current
    val prefs = LocalGlassPrefs.current
    // Either preference turns off animation. Jumps and follow-scrolls then move instantly instead
    // of animating.
    val reduceMotion = prefs.reduceMotion || prefs.lowPerformance
    val scope = rememberCoroutineScope()
    val drawerState = rememberContinuousDrawerState()
    // Visibility flags for the model picker and the dialogs. They are held here, so each dialog
    // opens from the top bar and closes itself through these flags.
    var showPicker by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not a delegated var, because the same object is handed to
    // ChatScreenKeyHandler, which can set it from a key event.
    val showSearch = remember { mutableStateOf(false) }
    var showSaved by remember { mutableStateOf(false) }
    var showInstruction by remember { mutableStateOf(false) }
    var showInstructionLibrary by remember { mutableStateOf(false) }
    var showPrompts by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // A message index, or null. It is set by a jump and cleared when the search panel closes.
    val highlightedMessage = remember { mutableStateOf<Int?>(null) }
    // An index that waits to be scrolled to. The search panel and the saved-messages dialog write
    // it; ChatMessageList consumes it and resets it to null.
    val pendingJump = remember { mutableStateOf<Int?>(null) }
    // Remembered once, so the same handler instance stays bound to showSearch across
    // recompositions.
    val keyHandler = remember { ChatScreenKeyHandler(showSearch) }
    val clipboard = LocalClipboardManager.current
    // Resolved during composition and captured by the template export callback, which shows it as
    // a notice.
    val templatesCopied = appText("模板 JSON 已复制到剪贴板", "Template JSON copied to the clipboard")
    // Replaces a blank draft, or else trims trailing whitespace and adds the prompt after one
    // blank line. For example, "Hi  " plus "Summarize" gives "Hi\n\nSummarize". It uses
    // state.input from the latest composition.
    val insertIntoDraft: (String) -> Unit = { prompt ->
        onInputChange(if (state.input.isBlank()) prompt else state.input.trimEnd() + "\n\n" + prompt)
    }
    // Registered on every composition of the page, so lifecycle start and stop events of the host
    // drive the fresh-chat check.
    ChatSessionOpenEffect(onFreshChatOnOpen)
    // Intercepts Back only while the drawer is open. When the drawer is closed, Back goes to other
    // handlers.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }

    // Wraps the whole page. Gestures stay on, so the drawer can also be dragged open.
    ContinuousNavigationDrawer(
        drawerContent = {
            // The sheet draws the page's ambient colours so it covers the chat behind it.
            Box(Modifier.fillMaxHeight().widthIn(max = 320.dp).fillMaxWidth(0.86f).background(liquid.ambientMiddle)) {
                // Choosing or creating a session closes the drawer before the action runs. Rename,
                // pin, archive and delete leave it open. Duplicate closes it only when it
                // succeeds, and also passes the Boolean result back unchanged.
                ConversationDrawer(
                    state = state,
                    onNewSession = { scope.launch { closeDrawerAndRun(drawerState, onNewSession) } },
                    onSelectSession = { id -> scope.launch { closeDrawerAndRun(drawerState) { onSelectSession(id) } } },
                    onRenameSession = onRenameSession,
                    onTogglePinned = onTogglePinned,
                    onArchiveSession = onArchiveSession,
                    onArchiveSessions = onArchiveSessions,
                    onDeleteSession = onDeleteSession,
                    onDeleteSessions = onDeleteSessions,
                    onDuplicateSession = { id ->
                        onDuplicateSession(id).also { if (it) scope.launch { closeDrawer(drawerState) } }
                    },
                    onSearchContent = onSearchContent,
                    onExportSessions = onExportSessions,
                    modifier = Modifier.systemBarsPadding(),
                )
            }
        },
        modifier = modifier.fillMaxSize(),
        state = drawerState,
        gesturesEnabled = true,
        scrimColor = Color.Black.copy(alpha = 0.32f),
    ) {
        FutureBackdrop {
            // The IME padding keeps the composer above the keyboard. Key events anywhere in the
            // column reach the handler, which can open search.
            Column(Modifier.fillMaxSize().systemBarsPadding().imePadding().onKeyEvent(keyHandler)) {
                // Each tool entry only sets a flag here; the matching dialog is composed after the
                // drawer.
                ChatTopBar(
                    state = state,
                    onOpenDrawer = { scope.launch { openDrawer(drawerState) } },
                    onOpenPicker = { showPicker = true },
                    onNewSession = onNewSession,
                    onOpenSettings = onOpenSettings,
                    actions = topBarActions,
                    onOpenSearch = { showSearch.value = true },
                    onOpenSaved = { showSaved = true },
                    onOpenInstruction = { showInstruction = true },
                    onOpenPrompts = { showPrompts = true },
                )
                // Shown above the messages, so a failure notice and its retry sit just under the
                // top bar.
                ChatStatusLine(state, onRetry, onDismissNotice)
                // The panel sits between the status line and the list. Closing it also clears the
                // highlight left by its last jump.
                if (showSearch.value) {
                    ConversationSearchPanel(
                        messages = state.messages,
                        onJump = { pendingJump.value = it },
                        onClose = {
                            showSearch.value = false
                            highlightedMessage.value = null
                        },
                    )
                }
                // weight(1f) gives the list all the height left between the top bar and the
                // composer.
                ChatMessageList(
                    state = state,
                    listState = listState,
                    highlightedMessage = highlightedMessage,
                    pendingJump = pendingJump,
                    onWelcomePrompt = insertIntoDraft,
                    reduceMotion = reduceMotion,
                    onRegenerate = onRegenerate,
                    onRetry = onRetry,
                    speakingMessageKey = speakingMessageKey,
                    onSpeak = onSpeak,
                    onEditMessage = onEditMessage,
                    onShareMessage = onShareMessage,
                    onToggleBookmark = onToggleBookmark,
                    onRememberMessage = onRememberMessage,
                    modifier = Modifier.weight(1f),
                )
                // The composer is disabled while sessions load. busy swaps the send action for
                // stop.
                ChatComposer(
                    input = state.input,
                    attachments = state.attachments,
                    busy = state.isBusy,
                    enabled = !state.isLoading,
                    onInputChange = onInputChange,
                    onRemoveAttachment = onRemoveAttachment,
                    onSend = onSend,
                    onCancel = onCancel,
                    onAttach = onAttach,
                )
            }
        }
    }

    // A jump to another session selects that session first and then sets pendingJump. The scroll
    // applies only if the index is within the messages present when the list effect runs;
    // otherwise the jump is dropped.
    if (showSaved) {
        SavedMessagesDialog(
            entries = state.savedMessages,
            onJump = { entry ->
                showSaved = false
                if (entry.sessionId != state.activeSessionId) onSelectSession(entry.sessionId)
                pendingJump.value = entry.messageIndex
            },
            onRemove = { entry -> onToggleBookmarkInSession(entry.sessionId, entry.messageIndex) },
            onDismiss = { showSaved = false },
        )
    }

    // The library button is offered only when templates can be saved, that is when a store exists.
    if (showInstruction) {
        SessionInstructionDialog(
            instruction = state.systemInstruction,
            templates = instructionTemplates,
            onSave = onUpdateInstruction,
            onOpenLibrary = if (onSaveInstructionTemplate == null) null else {
                {
                    // The instruction dialog closes first, so the two dialogs are never shown
                    // together.
                    showInstruction = false
                    showInstructionLibrary = true
                }
            },
            onDismiss = { showInstruction = false },
        )
    }

    // Both conditions are needed, so the library cannot open when there is no store, even if the
    // flag was set.
    if (showInstructionLibrary && onSaveInstructionTemplate != null) {
        // Apply goes to the global instruction only when it is requested and a global handler
        // exists; otherwise it goes to the session. Export copies the JSON to the clipboard and
        // then shows the copied notice.
        InstructionTemplateLibraryDialog(
            templates = instructionTemplates,
            initialInstruction = state.systemInstruction,
            onApply = { instruction, global ->
                if (global && onApplyGlobalInstruction != null) onApplyGlobalInstruction(instruction) else onUpdateInstruction(instruction)
            },
            onSave = onSaveInstructionTemplate,
            onDelete = onDeleteInstructionTemplate,
            onImport = onImportInstructionTemplates,
            onExport = { json ->
                clipboard.setText(AnnotatedString(json))
                onShowNotice(templatesCopied)
            },
            onDismiss = { showInstructionLibrary = false },
        )
    }

    // Inserting a prompt merges it into the draft through insertIntoDraft and closes the dialog.
    if (showPrompts) {
        PromptLibraryDialog(
            customPrompts = customPrompts,
            onInsert = { prompt ->
                insertIntoDraft(prompt)
                showPrompts = false
            },
            onSavePrompts = onSaveCustomPrompts,
            onImport = onImportPrompts,
            onExport = onExportPrompts,
            onDismiss = { showPrompts = false },
        )
    }

    // The model can be changed only while no request is busy. The inference and context-budget
    // controls pass their values straight to the callbacks.
    if (showPicker) {
        ChatModelPicker(
            choices = state.modelChoices,
            selectedId = state.selectedModelId,
            nextMessageId = state.nextMessageModelId,
            selectionEnabled = !state.isBusy,
            reasoningEffort = state.reasoningEffort,
            serviceTier = state.serviceTier,
            onInferenceOptionsChanged = onSetInferenceOptions,
            contextBudgetPercent = state.contextBudgetPercent,
            onContextBudgetChanged = onSetContextBudget,
            contextDetails = state.contextDetails,
            onChoose = onChooseModel,
            onClearNext = onClearNextModel,
            onSettings = onOpenSettings,
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * Starts a fresh chat when the app comes back after more than a minute away
 * ([ChatSessionOpenPolicy]); the time is recorded when the page starts and when it stops.
 */
@Composable
internal fun ChatSessionOpenEffect(onStartFresh: () -> Unit) {
    // The context is captured once for the lifecycle callbacks that read and write preferences.
    val context = LocalContext.current
    // Lifecycle callbacks always call the newest lambda, even if the caller passes a new one after
    // registration.
    val startFresh by rememberUpdatedState(onStartFresh)
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // recordChatOpened decides, from the current time, whether the return counts as a new
        // visit. When it returns true, a fresh chat starts.
        if (recordChatOpened(context, System.currentTimeMillis())) startFresh()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // On stop the current time is written under LAST_OPENED_AT_KEY. apply() writes in the
        // background, so the value may not reach disk before the process ends.
        context.getSharedPreferences(ChatSessionOpenPolicy.PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit().putLong(ChatSessionOpenPolicy.LAST_OPENED_AT_KEY, System.currentTimeMillis()).apply()
    }
}

/**
 * The header row: drawer button, chat title and model button, the caller's actions, the tools
 * menu, new chat, and settings.
 */
@Composable
private fun ChatTopBar(
    state: ChatUiState,
    onOpenDrawer: () -> Unit,
    onOpenPicker: () -> Unit,
    onNewSession: () -> Unit,
    onOpenSettings: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSaved: () -> Unit,
    onOpenInstruction: () -> Unit,
    onOpenPrompts: () -> Unit,
) {
    val liquid = LocalLiquidSpec.current
    var toolsOpen by remember { mutableStateOf(false) }
    val toolsLabel = appText("聊天工具", "Chat tools")
    val openDrawerLabel = appText("打开对话列表", "Open chats")
    val newChatLabel = appText("新建对话", "New chat")
    val settingsLabel = appText("设置", "Settings")
    val chooseModelLabel = appText("选择模型", "Choose model")
    // A next-message model takes precedence over the selected one when looking up the choice. For
    // example, with selected A and next B, the label shows B.
    val choice = state.modelChoices.firstOrNull { it.id == (state.nextMessageModelId ?: state.selectedModelId) }
    // The lookup falls back to the choose-model label when no choice has that id. The next-only
    // suffix is added to whichever label was picked, for example "Automatic (next only)".
    val modelLabel = when {
        choice == null -> chooseModelLabel
        choice.isAutomatic -> appText("自动选模", "Automatic")
        else -> choice.displayName
    } + if (state.nextMessageModelId != null) appText("（仅下一条）", " (next only)") else ""
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GatherIconButton(onOpenDrawer, Modifier.semantics { contentDescription = openDrawerLabel }, content = ComposableSingletons.menuGlyph)
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            // An empty title is shown when no session is active.
            Text(
                state.activeSession?.title ?: "",
                color = liquid.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The accessibility text joins the action and the current model, so screen readers
            // hear both.
            GatherTextButton(
                onOpenPicker,
                Modifier.semantics { contentDescription = "$chooseModelLabel · $modelLabel" }.testTag("chat-model-button"),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
            ) {
                Text(modelLabel, color = liquid.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                FutureGlyph("chevron_down", Modifier, liquid.muted, 12.dp, null)
            }
        }
        // The caller's actions appear before the tools menu.
        actions()
        Box {
            GatherIconButton({ toolsOpen = true }, Modifier.semantics { contentDescription = toolsLabel }) {
                FutureGlyph("more", Modifier, liquid.text, 20.dp, null)
            }
            // Each item closes the menu before it runs its action, so the dialog it opens is not
            // covered by the menu.
            GatherDropdownMenu(toolsOpen, { toolsOpen = false }) {
                listOf(
                    appText("搜索本对话", "Search this chat") to onOpenSearch,
                    appText("收藏的消息", "Saved messages") to onOpenSaved,
                    appText("本会话指令", "Chat instruction") to onOpenInstruction,
                    appText("提示词库", "Prompt library") to onOpenPrompts,
                ).forEach { (label, action) ->
                    GatherDropdownMenuItem(text = { Text(label) }, onClick = {
                        toolsOpen = false
                        action()
                    })
                }
            }
        }
        // Starting a new chat is blocked while a request is busy.
        GatherIconButton(
            onNewSession,
            Modifier.semantics { contentDescription = newChatLabel },
            enabled = !state.isBusy,
            content = ComposableSingletons.editGlyph,
        )
        GatherIconButton(onOpenSettings, Modifier.semantics { contentDescription = settingsLabel }) {
            FutureGlyph("settings", Modifier, liquid.text, 20.dp, null)
        }
    }
}

/** The request status while a reply runs or after it ended, and the notice with its actions. */
@Composable
private fun ChatStatusLine(state: ChatUiState, onRetry: (Int) -> Unit, onDismissNotice: () -> Unit) {
    val liquid = LocalLiquidSpec.current
    // Active, failed and cancelled states get a line. COMPLETED and IDLE give null, so nothing is
    // drawn.
    val statusText = when (state.status) {
        ChatRequestStatus.REQUESTING -> appText("正在请求模型…", "Contacting the model…")
        ChatRequestStatus.RECEIVING_REPLY -> appText("正在接收回复…", "Receiving reply…")
        ChatRequestStatus.FAILED -> appText("请求失败", "Request failed")
        ChatRequestStatus.CANCELLED -> appText("已停止生成", "Stopped")
        ChatRequestStatus.COMPLETED, ChatRequestStatus.IDLE -> null
    }
    if (statusText != null) {
        Text(
            statusText,
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp).testTag("chat-status"),
            color = if (state.status == ChatRequestStatus.FAILED) liquid.danger else liquid.muted,
            fontSize = 12.sp,
        )
    }
    // Without a notice the function ends here. The status text above may still be shown.
    val notice = state.notice ?: return
    val shape = ContinuousCornerShape(14.dp)
    // The notice pill uses a stronger tint in light themes (0.7) than in dark ones (0.4).
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(shape)
            .background(liquid.surfaceTint.copy(alpha = if (liquid.isLight) 0.7f else 0.4f), shape)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(notice, Modifier.weight(1f).testTag("chat-notice"), color = liquid.text, fontSize = 12.sp, lineHeight = 17.sp)
        // Retry appears only after a failure with a user message to resend. A negative
        // retryUserIndex hides it. The notice is dismissed before the retry starts.
        if (state.status == ChatRequestStatus.FAILED && state.retryUserIndex >= 0) {
            GatherTextButton({
                onDismissNotice()
                onRetry(state.retryUserIndex)
            }, content = ComposableSingletons.retryErrorButtonContent)
        }
        GatherTextButton(onDismissNotice, content = ComposableSingletons.dismissErrorButtonContent)
    }
}

/**
 * Shows the welcome or loading text while there are no messages; otherwise shows a lazy list that
 * follows new output and serves jumps.
 */
@Composable
private fun ChatMessageList(
    state: ChatUiState,
    listState: LazyListState,
    highlightedMessage: MutableState<Int?>,
    pendingJump: MutableState<Int?>,
    onWelcomePrompt: (String) -> Unit,
    reduceMotion: Boolean,
    onRegenerate: (Int) -> Unit,
    onRetry: (Int) -> Unit,
    speakingMessageKey: String?,
    onSpeak: ((String, String) -> Unit)?,
    onEditMessage: (Int) -> Unit,
    onShareMessage: ((String) -> Unit)?,
    onToggleBookmark: (Int) -> Unit,
    onRememberMessage: ((String) -> Unit)?,
    modifier: Modifier,
) {
    val liquid = LocalLiquidSpec.current
    val messages = state.messages
    // Follows the newest message while it grows; a search or saved-message jump scrolls to its
    // message and highlights it instead.
    LaunchedEffect(state.activeSessionId, messages.size, messages.lastOrNull()?.text?.length, pendingJump.value) {
        // The effect restarts when the session, the message count, the last message's length or
        // the pending jump changes. A restart cancels a scroll that is still running.
        val target = pendingJump.value
        if (target != null) {
            // An index outside the current messages is ignored, but it is still cleared below.
            if (target in messages.indices) {
                if (reduceMotion) listState.scrollToItem(target) else listState.animateScrollToItem(target)
                highlightedMessage.value = target
            }
            // Cleared, so the same jump does not run again when the effect restarts.
            pendingJump.value = null
        } else if (messages.isNotEmpty()) {
            // This runs only when no jump is waiting, so following new output never overrides a
            // jump.
            scrollToLatestMessage(reduceMotion, listState, messages)
        }
    }
    // The effect above is already set up before this early return, so it still tracks the session
    // while the list is empty.
    if (messages.isEmpty()) {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (state.isLoading) appText("正在读取对话…", "Loading chats…") else appText("有什么可以帮你？", "How can I help?"),
                color = liquid.muted,
                fontSize = 18.sp,
            )
            // Welcome prompts are offered only after loading ends. A tap inserts the prompt into
            // the draft.
            if (!state.isLoading) WelcomeActionList(onWelcomePrompt, Modifier.padding(top = 16.dp))
        }
        return
    }
    // Branching is turned off here with a no-op callback.
    val itemContent = ConversationItemContent(
        items = messages,
        reduced = reduceMotion,
        highlightedMessage = highlightedMessage,
        retryUserIndex = state.retryUserIndex,
        onRegenerate = onRegenerate,
        onRetry = onRetry,
        speakingMessageKey = speakingMessageKey,
        onSpeak = onSpeak,
        onEditMessage = onEditMessage,
        onShareMessage = onShareMessage,
        onToggleBookmark = onToggleBookmark,
        onRememberMessage = onRememberMessage,
        onBranchMessage = {},
        canBranch = false,
    )
    LazyColumn(
        modifier.fillMaxWidth().testTag("chat-messages"),
        state = listState,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keys are built from the position, so each key follows an index rather than a message's
        // identity.
        items(count = messages.size, key = { "message-$it" }) { index -> itemContent(this, index) }
        // The trailing spacer item keeps the last message clear of the composer.
        item(key = "bottom", content = ComposableSingletons.messageListBottomSpacer)
    }
}

/**
 * The draft field with attachment rows, attach, clear, and send or stop buttons. Clearing a
 * non-empty draft needs confirmation.
 */
@Composable
private fun ChatComposer(
    input: String,
    attachments: List<ChatAttachment>,
    busy: Boolean,
    enabled: Boolean,
    onInputChange: (String) -> Unit,
    onRemoveAttachment: (Int) -> Unit,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onAttach: (() -> Unit)?,
) {
    val liquid = LocalLiquidSpec.current
    var confirmClear by remember { mutableStateOf(false) }
    val sendLabel = appText("发送", "Send")
    val stopLabel = appText("停止生成", "Stop")
    val attachLabel = appText("添加附件", "Add attachment")
    val clearLabel = appText("清空草稿", "Clear draft")
    val removeLabel = appText("移除附件：", "Remove attachment: ")
    // Sending needs the composer enabled, no busy request, and either text or at least one
    // attachment. For example, a whitespace-only draft with one attachment can still be sent.
    val canSend = enabled && !busy && (input.isNotBlank() || attachments.isNotEmpty())
    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
        // Removal passes the attachment's index in the current list.
        attachments.forEachIndexed { index, attachment ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "📎 " + attachment.name,
                    Modifier.weight(1f),
                    color = liquid.muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                GatherTextButton(
                    { onRemoveAttachment(index) },
                    Modifier.semantics { contentDescription = removeLabel + attachment.name },
                    content = ComposableSingletons.dismissCrossButtonContent,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onAttach != null) {
                // Attaching is blocked while loading or while a request is busy.
                GatherIconButton(onAttach, Modifier.semantics { contentDescription = attachLabel }, enabled = enabled && !busy) {
                    FutureGlyph("attach", Modifier, liquid.muted, 20.dp, null)
                }
            }
            GatherOutlinedTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier.weight(1f).testTag("chat-input"),
                placeholder = { Text(appText("输入消息…", "Message…")) },
                maxLines = 6,
            )
            // Clearing is offered only for a non-empty draft when no request is running. It asks
            // for confirmation first.
            if (input.isNotEmpty() && !busy) {
                GatherTextButton(
                    { confirmClear = true },
                    Modifier.semantics { contentDescription = clearLabel },
                    content = ComposableSingletons.dismissCrossButtonContent,
                )
            }
            // While busy, stop replaces send, so one button slot serves both.
            if (busy) {
                GatherIconButton(onCancel, Modifier.semantics { contentDescription = stopLabel }.testTag("chat-stop")) {
                    FutureGlyph("stop", Modifier, liquid.danger, 22.dp, null)
                }
            } else {
                GatherIconButton(onSend, Modifier.semantics { contentDescription = sendLabel }.testTag("chat-send"), enabled = canSend) {
                    FutureGlyph("send", Modifier, if (canSend) liquid.accentBright else liquid.muted, 22.dp, null)
                }
            }
        }
    }
    // Confirming sends an empty string through onInputChange, so the owner of the draft clears it.
    if (confirmClear) {
        GatherAlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                GatherTextButton({
                    onInputChange("")
                    confirmClear = false
                }, content = ComposableSingletons.confirmClearDraftButtonContent)
            },
            dismissButton = {
                GatherTextButton({ confirmClear = false }, content = ComposableSingletons.cancelClearDraftButtonContent)
            },
            title = ComposableSingletons.clearDraftTitle,
            text = ComposableSingletons.clearDraftMessage,
        )
    }
}
