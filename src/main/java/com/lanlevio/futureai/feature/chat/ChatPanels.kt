/*
 * Compose pieces of the chat page: the empty-chat shortcuts, search within a conversation, the
 * saved-messages and session-instruction dialogs, the prompt library with its editor, and the
 * renderer for assistant Markdown. Each panel keeps its transient UI state in remember and hands
 * results out only through callbacks. Saving is left to the caller: onSave and onSavePrompts
 * return a Boolean, and a dialog closes only when that value is true. Markdown text is split into
 * blocks by parseChatMarkdown, each block gets its own layout, and every text run passes through
 * inlineMarkdown for code and bold spans.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.chat.BuiltInPromptLibrary
import com.lanlevio.futureai.domain.chat.PromptTemplate
import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherDropdownMenu
import com.lanlevio.futureai.ui.components.GatherDropdownMenuItem
import com.lanlevio.futureai.ui.components.GatherIconButton
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.softSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText
import java.util.UUID

/** The category of the user's own prompts ([com.lanlevio.futureai.data.chat.PromptLibraryStore]). */
internal const val CUSTOM_PROMPT_CATEGORY = "自定义"

/**
 * The quick actions of an empty chat; each puts one built-in prompt ([BuiltInPromptLibrary]) into
 * the draft.
 */
@Composable
internal fun welcomeActions(): List<WelcomeAction> = listOf(
    WelcomeAction(appText("润色文字", "Polish text"), appText("保留原意，改得更通顺", "Keep the meaning, read better"), "write-polish", "edit"),
    WelcomeAction(appText("讲清概念", "Explain a concept"), appText("定义、例子和常见误解", "Definition, example, misconceptions"), "learn-simple", "spark"),
    WelcomeAction(appText("拆解计划", "Break down a plan"), appText("步骤、依赖和待确认事项", "Steps, dependencies, open points"), "work-plan", "taskbox"),
    WelcomeAction(appText("审查代码", "Review code"), appText("正确性、安全与边界条件", "Correctness, safety, edge cases"), "code-review", "search"),
)

/** The welcome actions as tappable rows; [onPrompt] receives the prompt text of the chosen one. */
@Composable
internal fun WelcomeActionList(onPrompt: (String) -> Unit, modifier: Modifier = Modifier) {
    val liquid = LocalLiquidSpec.current
    val shape = ContinuousCornerShape(15.dp)
    Column(modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // welcomeActions is itself composable because its labels come from appText. An action
        // whose promptId matches no built-in prompt is skipped, so a row appears only for ids that
        // resolve.
        welcomeActions().forEach { action ->
            val prompt = BuiltInPromptLibrary.prompts.firstOrNull { it.id == action.promptId } ?: return@forEach
            // The whole row is the click target, and onPrompt gets the prompt's full text rather
            // than its title. The test tag carries the prompt id.
            Row(
                Modifier.fillMaxWidth().clip(shape).softSurface(shape).clickable { onPrompt(prompt.prompt) }
                    .padding(horizontal = 12.dp, vertical = 10.dp).testTag("welcome-${action.promptId}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                com.lanlevio.futureai.ui.theme.FutureGlyph(action.icon, Modifier, liquid.accentBright, 18.dp, null)
                Column(Modifier.padding(start = 10.dp)) {
                    Text(action.title, color = liquid.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // The detail line is held to one line and ends in an ellipsis when it is too
                    // long.
                    Text(action.detail, color = liquid.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Search inside the open conversation: a query with a role filter, the hits as [SearchResultRow]s
 * and previous/next; choosing a hit calls [onJump] with its message index.
 */
@Composable
internal fun ConversationSearchPanel(
    messages: List<ChatBubble>,
    onJump: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val liquid = LocalLiquidSpec.current
    var query by remember { mutableStateOf("") }
    var role by remember { mutableStateOf<MessageRole?>(null) }
    // selected is a position in results, with -1 meaning no hit has been chosen yet. Any change to
    // query or role resets it to -1, so a position from an older, longer result list never indexes
    // a shorter one.
    var selected by remember { mutableStateOf(-1) }
    // The result list is recomputed only when messages, query or role change.
    val results = remember(messages, query, role) { searchConversation(messages, query, role) }
    val previousLabel = appText("上一个结果", "Previous result")
    val nextLabel = appText("下一个结果", "Next result")
    val closeLabel = appText("关闭搜索", "Close search")
    // Positions wrap around with floorMod. With 5 results, next from -1 gives 0, next from 4 gives
    // 0, and previous from 0 gives 4.
    fun select(position: Int) {
        // The early return on an empty list also keeps floorMod from being called with a zero
        // divisor, which would throw ArithmeticException.
        if (results.isEmpty()) return
        selected = Math.floorMod(position, results.size)
        // onJump receives the message's index in messages, not its position among the results.
        onJump(results[selected].messageIndex)
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("conversation-search"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The query is capped at 200 characters. The keyboard's search action moves to the
            // next hit, the same as the next button.
            GatherOutlinedTextField(
                value = query,
                onValueChange = {
                    query = it.take(200)
                    selected = -1
                },
                modifier = Modifier.weight(1f).testTag("conversation-search-field"),
                placeholder = ComposableSingletonsConversationSearch.searchPlaceholder,
                leadingIcon = ComposableSingletonsConversationSearch.searchIcon,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { select(selected + 1) }),
                singleLine = true,
            )
            // Previous and next are disabled while there are no results. The semantics blocks give
            // these icon-only buttons their spoken labels.
            GatherIconButton({ select(selected - 1) }, Modifier.semantics { contentDescription = previousLabel }, enabled = results.isNotEmpty(),
                content = ComposableSingletonsConversationSearch.previousIcon)
            GatherIconButton({ select(selected + 1) }, Modifier.semantics { contentDescription = nextLabel }, enabled = results.isNotEmpty(),
                content = ComposableSingletonsConversationSearch.nextIcon)
            GatherIconButton(onClose, Modifier.semantics { contentDescription = closeLabel }, content = ComposableSingletonsConversationSearch.closeIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null value means all roles. Picking any filter resets the selection. The "AI"
            // label is the same in both languages.
            listOf(null to appText("全部", "All"), MessageRole.USER to appText("我", "You"), MessageRole.ASSISTANT to "AI").forEach { (value, label) ->
                GatherTextButton({
                    role = value
                    selected = -1
                }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                    // The highlight compares role with each value, so "All" is highlighted
                    // whenever no filter is set.
                    Text(label, color = if (role == value) liquid.accentBright else liquid.muted, fontSize = 11.sp)
                }
            }
            Box(Modifier.weight(1f))
            // The counter appears only for a non-blank query. It shows "0 / n" before a hit is
            // chosen and the 1-based position afterwards, so selected = 2 of 7 reads "3 / 7".
            if (query.isNotBlank()) {
                Text(
                    if (results.isEmpty()) appText("没有找到匹配的消息", "No matches")
                    else "${if (selected >= 0) selected + 1 else 0} / ${results.size}",
                    Modifier.testTag("conversation-search-count"),
                    color = liquid.muted,
                    fontSize = 11.sp,
                )
            }
        }
        if (results.isNotEmpty()) {
            // The list is capped at 240dp. Each row's key is built from its message index, so
            // results must not repeat a message, because LazyColumn rejects duplicate keys.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(count = results.size, key = { "result-" + results[it].messageIndex }) { index ->
                    SearchResultRow(index, results[index], messages, query, selected, liquid) { messageIndex ->
                        selected = index
                        // Tapping a row makes that row the selection, so previous and next
                        // continue from it.
                        onJump(messageIndex)
                    }
                }
            }
        }
    }
}

/** The bookmarked messages of every session, with jump and remove. */
@Composable
internal fun SavedMessagesDialog(
    entries: List<SavedMessageEntry>,
    onJump: (SavedMessageEntry) -> Unit,
    onRemove: (SavedMessageEntry) -> Unit,
    onDismiss: () -> Unit,
) {
    val liquid = LocalLiquidSpec.current
    GatherAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { GatherTextButton(onDismiss, content = ComposableSingletons.closePanelButtonContent) },
        title = { Text(appText("收藏的消息", "Saved messages")) },
        text = {
            if (entries.isEmpty()) {
                // This text is shown in place of the list when nothing is bookmarked.
                Text(appText("还没有收藏的消息。在消息菜单中选择“收藏”。", "No saved messages yet. Choose \"Save\" in a message's menu."), color = liquid.muted, fontSize = 12.sp)
            } else {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).testTag("saved-messages"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Message indices repeat across sessions, so the key pairs the session id with
                    // the index. That pair has to be unique for each entry.
                    items(count = entries.size, key = { "${entries[it].sessionId}-${entries[it].messageIndex}" }) { index ->
                        SavedMessageItemContent(entries, index, onJump, onRemove)
                    }
                }
            }
        },
    )
}

/**
 * The active session's instruction: edit it, overwrite it with or append a saved template, open
 * the template library, save or clear it.
 */
@Composable
internal fun SessionInstructionDialog(
    instruction: String,
    templates: List<SystemInstructionTemplate>,
    onSave: (String) -> Boolean,
    onOpenLibrary: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val liquid = LocalLiquidSpec.current
    // The field starts from the instruction cut to the limit. remember has no key, so a new
    // instruction value arriving while the dialog is open does not reset what is being edited.
    var text by remember { mutableStateOf(instruction.take(MAX_SESSION_INSTRUCTION)) }
    // The dialog closes only when onSave returns true. On false it stays open and keeps the text.
    GatherAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GatherTextButton({ if (onSave(text)) onDismiss() }, Modifier.testTag("session-instruction-save"),
                content = ComposableSingletons.saveInstructionsButtonContent)
        },
        dismissButton = {
            Row {
                // Clear only empties the field, and nothing is stored until Save is pressed. The
                // button is disabled once the field is already empty.
                GatherTextButton({ text = "" }, enabled = text.isNotEmpty(), content = ComposableSingletons.clearInstructionsButtonContent)
                GatherTextButton(onDismiss, content = ComposableSingletons.cancelInstructionsButtonContent)
            }
        },
        title = ComposableSingletons.sessionInstructionsTitle,
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GatherOutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(MAX_SESSION_INSTRUCTION) },
                    modifier = Modifier.fillMaxWidth().testTag("session-instruction-field"),
                    label = ComposableSingletons.instructionsLabel,
                    minLines = 3,
                    maxLines = 8,
                )
                // The counter is measured against the same limit that typing, overwrite and append
                // all enforce.
                Text("${text.length} / $MAX_SESSION_INSTRUCTION", color = liquid.muted, fontSize = 11.sp)
                // The library button appears only when a handler is given.
                if (onOpenLibrary != null) {
                    GatherTextButton(onOpenLibrary, Modifier.testTag("open-instruction-library"), content = ComposableSingletons.openTemplateLibraryButtonContent)
                }
                // Favourites come first, then templates are ordered by title using plain String
                // ordering.
                templates.sortedWith(compareByDescending<SystemInstructionTemplate> { it.isFavorite }.thenBy { it.title }).forEach { template ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            (if (template.isFavorite) "★ " else "") + template.title,
                            Modifier.weight(1f),
                            color = liquid.text,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Overwrite replaces the field with the template, cut to the limit.
                        GatherTextButton({ text = template.instruction.take(MAX_SESSION_INSTRUCTION) },
                            content = ComposableSingletons.overwriteInstructionsButtonContent)
                        GatherTextButton({
                            // Append trims trailing whitespace from the current text, drops blank
                            // parts and joins the rest with a blank line, then cuts the result to
                            // the limit. An empty field plus template "B" gives "B" with no
                            // leading gap, and "A  " plus "B" gives "A\n\nB". Near the limit, the
                            // template's tail is what gets cut.
                            text = listOf(text.trimEnd(), template.instruction).filter { it.isNotBlank() }
                                .joinToString("\n\n").take(MAX_SESSION_INSTRUCTION)
                        }, content = ComposableSingletons.appendInstructionsButtonContent)
                    }
                }
            }
        },
    )
}

/**
 * This character limit applies to the initial value, typing, overwrite and append.
 */
private const val MAX_SESSION_INSTRUCTION = 10_000

/** One prompt of the library: title, category, a preview, insert, and edit/delete for custom ones. */
@Composable
internal fun PromptLibraryItem(
    prompt: PromptTemplate,
    onInsert: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val liquid = LocalLiquidSpec.current
    val shape = ContinuousCornerShape(15.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).softSurface(shape).padding(11.dp).testTag("prompt-${prompt.id}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(prompt.title, Modifier.weight(1f), color = liquid.text, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(prompt.category, color = liquid.muted, fontSize = 10.sp)
        }
        // The preview shows at most three lines of the prompt text.
        Text(prompt.prompt, color = liquid.muted, fontSize = 11.sp, lineHeight = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            GatherTextButton(onInsert, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(appText("插入", "Insert"), fontSize = 11.sp)
            }
            // Edit and delete appear only for prompts whose category is CUSTOM_PROMPT_CATEGORY,
            // which is how this screen tells the user's own prompts apart.
            if (prompt.category == CUSTOM_PROMPT_CATEGORY) {
                GatherTextButton(onEdit, contentPadding = PaddingValues(horizontal = 8.dp), content = ComposableSingletons.editTemplateButtonContent)
                GatherTextButton(onDelete, contentPadding = PaddingValues(horizontal = 8.dp), content = ComposableSingletons.deleteTemplateButtonContent)
            }
        }
    }
}

/**
 * The prompt library: the built-in prompts and the user's own, by category; insert one into the
 * draft, create, edit or delete own prompts, and import or export them as a document.
 */
@Composable
internal fun PromptLibraryDialog(
    customPrompts: List<PromptTemplate>,
    onInsert: (String) -> Unit,
    onSavePrompts: ((List<PromptTemplate>) -> Boolean)?,
    onImport: (() -> Unit)?,
    onExport: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val liquid = LocalLiquidSpec.current
    // The dialog starts on the first built-in category, which doubles as the show-everything
    // filter. BuiltInPromptLibrary.categories must not be empty, because first() throws otherwise.
    var category by remember { mutableStateOf(BuiltInPromptLibrary.categories.first()) }
    var menuOpen by remember { mutableStateOf(false) }
    // These three are kept as MutableState objects instead of delegated vars so they can be handed
    // to PromptLibraryItemContent, which lets a row start an edit or a delete.
    val editing = remember { mutableStateOf<PromptTemplate?>(null) }
    val creating = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<PromptTemplate?>(null) }
    // The custom category is always added last, after every built-in category.
    val categories = BuiltInPromptLibrary.categories + CUSTOM_PROMPT_CATEGORY
    // When the first category is selected, every built-in and custom prompt is shown. Any other
    // choice keeps only exact category matches, so choosing CUSTOM_PROMPT_CATEGORY lists only the
    // user's prompts.
    val visible = (BuiltInPromptLibrary.prompts + customPrompts).filter { category == categories.first() || it.category == category }
    // The row content is rebuilt on every composition from the current visible list.
    val itemContent = PromptLibraryItemContent(visible, onInsert, editing, creating, deleteTarget)
    GatherAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { GatherTextButton(onDismiss, content = ComposableSingletons.closeTemplatesButtonContent) },
        title = { Text(appText("提示词库", "Prompt library")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Adding is offered only when prompts can be saved. Clearing editing before
                    // setting creating makes the editor open empty, as a new prompt.
                    if (onSavePrompts != null) {
                        GatherTextButton({
                            editing.value = null
                            creating.value = true
                        }, Modifier.testTag("prompt-add"), content = ComposableSingletons.addCustomTemplateButtonContent)
                    }
                    Box(Modifier.weight(1f))
                    // The overflow menu appears only if at least one of import or export is
                    // available.
                    if (onImport != null || onExport != null) {
                        Box {
                            GatherTextButton({ menuOpen = true }, Modifier.testTag("prompt-more"), content = ComposableSingletons.morePromptActionsButtonContent)
                            GatherDropdownMenu(menuOpen, { menuOpen = false }) {
                                if (onImport != null) {
                                    GatherDropdownMenuItem(ComposableSingletons.importPromptsMenuText, {
                                        menuOpen = false
                                        onImport()
                                    })
                                }
                                if (onExport != null) {
                                    GatherDropdownMenuItem(ComposableSingletons.exportCustomPromptsMenuText, {
                                        // Export is disabled while there are no custom prompts to
                                        // write out.
                                        menuOpen = false
                                        onExport()
                                    }, enabled = customPrompts.isNotEmpty())
                                }
                            }
                        }
                    }
                }
                // The category chips scroll sideways, so any number of categories fits in one row.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    categories.forEach { value ->
                        GatherTextButton({ category = value }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                            Text(value, color = if (category == value) liquid.accentBright else liquid.muted, fontSize = 11.sp)
                        }
                    }
                }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp).testTag("prompt-list"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A placeholder item stands in for an empty category so the list is never
                    // blank.
                    if (visible.isEmpty()) {
                        item { Text(appText("这个分类还没有提示词。", "No prompts in this category."), color = liquid.muted, fontSize = 12.sp) }
                    }
                    // Rows are keyed by prompt id, so built-in and custom ids must not collide.
                    items(count = visible.size, key = { visible[it].id }) { index -> itemContent(this, index) }
                }
            }
        },
    )

    // The editor is shown while creating is true and saving is possible. editing.value decides
    // between a new prompt (null) and an edit.
    if (creating.value && onSavePrompts != null) {
        PromptEditorDialog(
            initial = editing.value,
            onSave = { title, text ->
                val target = editing.value
                val updated = if (target == null) {
                    // A new prompt gets a random UUID and the custom category, and it is appended
                    // to the end. The size check runs before onSavePrompts, so the 101st prompt is
                    // refused without touching storage, and the editor then shows its error.
                    customPrompts + PromptTemplate(UUID.randomUUID().toString(), title, text, CUSTOM_PROMPT_CATEGORY)
                } else {
                    // An edit changes title and text but keeps the id and category. If the
                    // target's id is no longer in the list, nothing changes.
                    customPrompts.map { if (it.id == target.id) it.copy(title = title, prompt = text) else it }
                }
                (updated.size <= MAX_CUSTOM_PROMPTS && onSavePrompts(updated)).also { saved ->
                    if (saved) {
                        // Both flags are cleared only after a successful save. On failure the
                        // editor stays open with its inputs.
                        creating.value = false
                        editing.value = null
                    }
                }
            },
            onDismiss = {
                creating.value = false
                editing.value = null
            },
        )
    }

    // The delete confirmation is shown for as long as a target is set.
    deleteTarget.value?.let { target ->
        GatherAlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                GatherTextButton({
                    // The target is removed by id and the dialog closes only on a true result.
                    // When onSavePrompts is null, invoke yields null, which is not true, so the
                    // dialog stays open.
                    if (onSavePrompts?.invoke(customPrompts.filter { it.id != target.id }) == true) deleteTarget.value = null
                }, content = ComposableSingletons.confirmDeleteTemplateButtonContent)
            },
            dismissButton = { GatherTextButton({ deleteTarget.value = null }, content = ComposableSingletons.cancelDeleteTemplateButtonContent) },
            title = ComposableSingletons.deleteCustomTemplateTitle,
            text = { Text(target.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        )
    }
}

/**
 * This limit is checked on create and edit. A delete always shrinks the list, so it never reaches
 * it.
 */
private const val MAX_CUSTOM_PROMPTS = 100

/** Creates or edits an own prompt; a blank title or text is refused. */
@Composable
private fun PromptEditorDialog(
    initial: PromptTemplate?,
    onSave: (String, String) -> Boolean,
    onDismiss: () -> Unit,
) {
    val liquid = LocalLiquidSpec.current
    // The title and text fields are keyed on initial, so switching to another prompt reloads them.
    var title by remember(initial) { mutableStateOf(initial?.title.orEmpty()) }
    var text by remember(initial) { mutableStateOf(initial?.prompt.orEmpty()) }
    // error is not keyed on initial, so a failure message stays until this dialog leaves
    // composition.
    var error by remember { mutableStateOf<String?>(null) }
    val saveFailed = appText("保存失败：模板库已满或存储不可写", "Not saved: the library is full or storage failed")
    GatherAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GatherTextButton(
                {
                    // The blank check is repeated even though the button is disabled, so a click
                    // never saves a blank field. Trimmed values are saved, so a title of "  A " is
                    // stored as "A". On success nothing happens here, because the caller closes
                    // the editor.
                    if (title.isNotBlank() && text.isNotBlank() && !onSave(title.trim(), text.trim())) error = saveFailed
                },
                Modifier.testTag("prompt-editor-save"),
                enabled = title.isNotBlank() && text.isNotBlank(),
                content = ComposableSingletons.saveTemplateButtonContent,
            )
        },
        dismissButton = { GatherTextButton(onDismiss, content = ComposableSingletons.cancelTemplateButtonContent) },
        title = { Text(if (initial == null) appText("新建提示词", "New prompt") else appText("编辑提示词", "Edit prompt")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title is capped at 48 characters while typing. Trimming happens later, at
                // save.
                GatherOutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(48) },
                    modifier = Modifier.fillMaxWidth().testTag("prompt-editor-title"),
                    label = { Text(appText("名称", "Title")) },
                    singleLine = true,
                )
                // The prompt text is capped at 4,000 characters while typing.
                GatherOutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4_000) },
                    modifier = Modifier.fillMaxWidth().testTag("prompt-editor-text"),
                    label = { Text(appText("提示内容", "Prompt")) },
                    minLines = 3,
                    maxLines = 8,
                )
                error?.let { Text(it, color = liquid.danger, fontSize = 11.sp) }
            }
        },
    )
}

/**
 * Assistant Markdown as [parseChatMarkdown] splits it: code fences as [CodeBlock]s (copied with
 * [onCopyCode]), tables, headings, quotes, list items, rules and paragraphs.
 */
@Composable
internal fun ChatMarkdownContent(text: String, onCopyCode: (String) -> Unit) {
    val liquid = LocalLiquidSpec.current
    // The blocks are parsed again only when the text changes, such as each time a streamed reply
    // grows.
    val blocks = remember(text) { parseChatMarkdown(text) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Code -> CodeBlock(block.code, block.language, onCopyCode)
                is MarkdownBlock.Table -> MarkdownTable(block)
                is MarkdownBlock.Heading -> Text(
                    inlineMarkdown(block.text, liquid.codeBlockBackground),
                    color = liquid.text,
                    fontSize = when (block.level) { 1 -> 20.sp; 2 -> 18.sp; 3 -> 16.sp; else -> 15.sp },
                    fontWeight = FontWeight.SemiBold,
                )
                // A rule is drawn as a 1dp line at half opacity.
                MarkdownBlock.Divider -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).heightIn(min = 1.dp, max = 1.dp).background(liquid.surfaceEdge.copy(alpha = 0.5f)))
                is MarkdownBlock.Quote -> Row {
                    // A quote gets a 3dp accent bar at least 18dp tall, with muted text beside it.
                    Box(Modifier.width(3.dp).heightIn(min = 18.dp).background(liquid.accent.copy(alpha = 0.6f)))
                    Text(inlineMarkdown(block.text, liquid.codeBlockBackground), Modifier.padding(start = 8.dp), color = liquid.muted, fontSize = 15.sp, lineHeight = 22.sp)
                }
                is MarkdownBlock.ListItem -> Row {
                    // Markers that start with a digit (such as "3.") are kept as written, and
                    // every other marker becomes a bullet. first() requires a non-empty marker.
                    Text(if (block.marker.first().isDigit()) block.marker else "•", Modifier.width(22.dp), color = liquid.muted, fontSize = 15.sp)
                    Text(inlineMarkdown(block.text, liquid.codeBlockBackground), color = liquid.text, fontSize = 15.sp, lineHeight = 22.sp)
                }
                is MarkdownBlock.Paragraph -> Text(inlineMarkdown(block.text, liquid.codeBlockBackground), color = liquid.text, fontSize = 15.sp, lineHeight = 22.sp)
            }
        }
    }
}

/**
 * The header row is placed before the body rows. Cells are a fixed 120dp wide, and the table
 * scrolls sideways when it is wider than the screen.
 */
@Composable
private fun MarkdownTable(table: MarkdownBlock.Table) {
    val liquid = LocalLiquidSpec.current
    val shape = ContinuousCornerShape(12.dp)
    Column(
        Modifier.clip(shape).background(liquid.surfaceTint.copy(alpha = 0.4f), shape)
            .horizontalScroll(rememberScrollState()).testTag("markdown-table"),
    ) {
        (listOf(table.headers) + table.rows).forEachIndexed { rowIndex, cells ->
            Row(Modifier.background(if (rowIndex == 0) liquid.codeBlockHeader.copy(alpha = 0.5f) else liquid.surfaceTint.copy(alpha = 0f))) {
                // A cell's alignment comes from its column index. Columns beyond the aligns list
                // fall back to Start.
                cells.forEachIndexed { column, cell ->
                    Text(
                        inlineMarkdown(cell, liquid.codeBlockBackground),
                        Modifier.width(120.dp).padding(horizontal = 8.dp, vertical = 5.dp),
                        color = liquid.text,
                        fontSize = 13.sp,
                        fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = when (table.aligns.getOrNull(column)) {
                            MarkdownAlignment.CENTER -> TextAlign.Center
                            MarkdownAlignment.END -> TextAlign.End
                            else -> TextAlign.Start
                        },
                    )
                }
            }
        }
    }
}

/** `code` spans in monospace on [codeBackground] and **bold** spans in bold; the marks are dropped. */
private fun inlineMarkdown(text: String, codeBackground: androidx.compose.ui.graphics.Color): AnnotatedString = buildAnnotatedString {
    // The text is scanned left to right. At each position a code span is tried first, then bold,
    // then the character is copied as is.
    var index = 0
    while (index < text.length) {
        // A closing backtick is searched for only when the current character is a backtick.
        val codeEnd = if (text[index] == '`') text.indexOf('`', index + 1) else -1
        val boldEnd = if (text.startsWith("**", index)) text.indexOf("**", index + 2) else -1
        when {
            // The span must contain at least one character. In "a `x` b", index 2 finds codeEnd 4
            // > 3, so "x" is appended as code and scanning resumes at 5. For "``", codeEnd is
            // index + 1, so the backticks are copied literally.
            codeEnd > index + 1 -> {
                val start = length
                append(text, index + 1, codeEnd)
                // The style covers exactly the appended range, measured by the builder's length
                // before and after the append.
                addStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBackground), start, length)
                index = codeEnd + 1
            }
            // Bold also needs at least one enclosed character, so "****" is copied literally. The
            // enclosed text is not scanned again, so "**`x`**" comes out bold with its backticks
            // visible.
            boldEnd > index + 2 -> {
                val start = length
                append(text, index + 2, boldEnd)
                addStyle(SpanStyle(fontWeight = FontWeight.SemiBold), start, length)
                index = boldEnd + 2
            }
            else -> {
                // An unmatched mark is copied as is, so "`a" renders as "`a".
                append(text[index])
                index++
            }
        }
    }
}
