/*
 * Builds the chat session drawer from a ChatUiState: sessions are split into open and archived
 * lists, each filtered and sorted by sortAndFilterSessions with the search query and the ids that
 * onSearchContent reports as content matches, then shown in one lazy list. Normal rows are drawn
 * by the renderer from ConversationDrawerItem, while selection mode swaps in SelectableSessionRow
 * and adds a bulk action bar. The rename target, rename text and action session id are
 * MutableState objects created here and handed down to rows and SessionMenuContent, so a row menu
 * can open the rename dialog that ConversationDrawer hosts. Single and bulk deletes both go
 * through confirmation dialogs held in local state. drawerRelativeTime formats session ages.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherIconButton
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Short age of a session for the drawer: just now, minutes, hours, yesterday, or a date. */
@Composable
internal fun drawerRelativeTime(instant: Instant): String {
    // Now is read once so every branch compares against the same instant; an instant in the future
    // gives a negative age, whose minutes are below 1, so it shows as just now.
    val now = Instant.now()
    val age = Duration.between(instant, now)
    // Day comparisons use the device's default zone, but the minute checks run first: a session 50
    // minutes old shows minutes even if midnight fell in between, while one from 23:00 seen at
    // 01:30 (150 minutes, other day) shows Yesterday.
    val zone = ZoneId.systemDefault()
    val day = instant.atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    return when {
        age.toMinutes() < 1 -> appText("刚刚", "Just now")
        age.toMinutes() < 60 -> appText("${age.toMinutes()} 分钟前", "${age.toMinutes()} min ago")
        // Hours are truncated, so a session 90 minutes old from earlier today shows 1 h.
        day == today -> appText("${age.toHours()} 小时前", "${age.toHours()} h ago")
        day == today.minusDays(1) -> appText("昨天", "Yesterday")
        // Sessions older than yesterday but in the current year get a month and day pattern picked
        // by appText; earlier years get a full year-month-day date.
        day.year == today.year -> day.format(DateTimeFormatter.ofPattern(appText("M月d日", "MMM d")))
        else -> day.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    }
}

/**
 * The action menu of a drawer row, for callers that hand over whole sessions; it shows
 * [ConversationDrawerDropdownMenuContent].
 */
@Composable
internal fun ColumnScope.SessionMenuContent(
    onTogglePinned: (ChatSession) -> Unit,
    session: ChatSession,
    onExportSession: (ChatSession) -> Unit,
    mutationsBlocked: Boolean,
    onDuplicateSession: (ChatSession) -> Unit,
    activeSessionId: String?,
    onArchive: (ChatSession) -> Unit,
    actionSessionIdState: MutableState<String?>,
    renameTargetState: MutableState<ChatSession?>,
    renameTextState: MutableState<String>,
) {
    // Each callback is bound to this session; the pin, duplicate and archive wrappers run the
    // caller's action and then always return true, since the menu content expects Boolean results
    // there, while export returns nothing.
    ConversationDrawerDropdownMenuContent(
        onTogglePinned = { onTogglePinned(session); true },
        session = session,
        onExportSession = { onExportSession(session) },
        mutationsBlocked = mutationsBlocked,
        onDuplicateSession = { onDuplicateSession(session); true },
        activeSessionId = activeSessionId,
        onArchive = { onArchive(session); true },
        actionSessionIdState = actionSessionIdState,
        renameTargetState = renameTargetState,
        renameTextState = renameTextState,
    )
}

/**
 * The session drawer: new chat, search over titles, messages and drafts, the session rows with
 * their menus, a selection mode for archiving or deleting several sessions, and the archived
 * sessions with restore and delete.
 */
@Composable
internal fun ConversationDrawer(
    state: ChatUiState,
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
    onExportSessions: ((Set<String>) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val liquid = LocalLiquidSpec.current
    // Query, sort order, selection mode and archive expansion use rememberSaveable and survive
    // recreation; the selected set and dialog targets use plain remember and reset, so selection
    // mode can come back with nothing selected.
    var query by rememberSaveable { mutableStateOf("") }
    var sortOrder by rememberSaveable { mutableStateOf(SessionSortOrder.RECENT_ACTIVITY) }
    var selecting by rememberSaveable { mutableStateOf(false) }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var showArchived by rememberSaveable { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<ChatSession?>(null) }
    var confirmDeleteSelected by remember { mutableStateOf(false) }
    // These stay as MutableState objects, not delegated vars, because the row renderer and menu
    // write to them directly and the rename dialog below reads them.
    val actionSessionId = remember { mutableStateOf<String?>(null) }
    val renameTarget = remember { mutableStateOf<ChatSession?>(null) }
    val renameText = remember { mutableStateOf("") }
    // The content search reruns only when the query, sessions or messages change; its keys feed
    // the filters below and the whole map goes to the rows.
    val contentMatches = remember(query, state.sessions, state.messages) { onSearchContent(query) }
    // Both lists use the same query, sort order and content matches, so the archived section
    // filters in step with the open list.
    val open = state.sessions.filter { !it.isArchived }
    val archived = state.sessions.filter { it.isArchived }
    val visible = sortAndFilterSessions(open, query, sortOrder, contentMatches.keys)
    val visibleArchived = sortAndFilterSessions(archived, query, sortOrder, contentMatches.keys)
    // While the state is busy, new chat, archive, restore, rename and delete actions are disabled.
    val mutationsBlocked = state.isBusy
    val sessionActionsPrefix = appText("会话操作：", "Chat actions:")
    val selectLabel = appText("选择对话", "Select chats")
    // The renderer is rebuilt each composition over the current visible list; the LazyColumn calls
    // it with the item scope and an index into that list, and the archive action passes true to
    // archive.
    val rowItem = ConversationDrawerItem(
        items = visible,
        activeSessionId = state.activeSessionId,
        spec = liquid,
        onSelect = { onSelectSession(it.id) },
        draftPreviews = state.draftPreviews,
        contentMatches = contentMatches,
        mutationsBlocked = mutationsBlocked,
        sessionActionsPrefix = sessionActionsPrefix,
        actionSessionIdState = actionSessionId,
        onTogglePinned = { onTogglePinned(it.id) },
        onExportSession = { session -> onExportSessions?.invoke(setOf(session.id)) },
        onDuplicateSession = { onDuplicateSession(it.id) },
        onArchive = { onArchiveSession(it.id, true) },
        renameTargetState = renameTarget,
        renameTextState = renameText,
    )

    Column(
        modifier.fillMaxHeight().padding(horizontal = 12.dp, vertical = 14.dp).testTag("chat-drawer"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                appText("对话", "Chats"),
                Modifier.weight(1f),
                color = liquid.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (selecting) {
                // Leaving selection mode clears the set so the next entry starts empty.
                GatherTextButton({
                    selecting = false
                    selected = emptySet()
                }, content = ComposableSingletons.doneButtonContent)
            } else {
                GatherIconButton(
                    { selecting = true },
                    Modifier.semantics { contentDescription = selectLabel },
                    content = ComposableSingletons.sessionEditGlyph,
                )
                GatherTextButton(onNewSession, enabled = !mutationsBlocked, content = ComposableSingletons.newChatButtonContent)
            }
        }
        GatherOutlinedTextField(
            value = query,
            onValueChange = { query = it.take(200) },
            modifier = Modifier.fillMaxWidth().testTag("drawer-search"),
            placeholder = ComposableSingletons.searchPlaceholder,
            leadingIcon = ComposableSingletons.searchGlyph,
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            GatherTextButton({
                // Tapping flips between the two orders; the label below names the current one.
                sortOrder = if (sortOrder == SessionSortOrder.RECENT_ACTIVITY) SessionSortOrder.CREATED else SessionSortOrder.RECENT_ACTIVITY
            }) {
                Text(
                    if (sortOrder == SessionSortOrder.RECENT_ACTIVITY) appText("按最近活动", "By activity") else appText("按创建时间", "By creation"),
                    color = liquid.muted,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            if (query.isNotEmpty()) {
                // The clear button appears only while there is a query.
                GatherTextButton({ query = "" }, content = { ComposableSingletons.clearSearchLabel() })
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The empty message covers only open sessions; the archived header can still show
            // below it.
            if (visible.isEmpty()) {
                item {
                    Text(
                        appText("没有匹配的对话", "No matching chats"),
                        Modifier.padding(10.dp),
                        color = liquid.muted,
                        fontSize = 12.sp,
                    )
                }
            }
            if (selecting) {
                // Selection keys carry a prefix so they never equal the plain-id keys of normal
                // rows when the mode switches; the active session cannot be selected, and the
                // toggle helper is also given its id.
                items(count = visible.size, key = { "select-" + visible[it].id }) { index ->
                    val session = visible[index]
                    SelectableSessionRow(
                        session = session,
                        selected = session.id in selected,
                        selectable = session.id != state.activeSessionId,
                        onToggle = { selected = toggleSessionSelection(selected, session.id, state.activeSessionId) },
                        onDelete = { deleteTarget = session },
                        deleteEnabled = !mutationsBlocked,
                    )
                }
            } else {
                // Outside selection mode each row comes from the renderer built above, keyed by
                // session id.
                items(count = visible.size, key = { visible[it].id }) { index -> rowItem(this, index) }
            }
            // The header count is the total archived count, not the filtered one: with 5 archived
            // and a query matching 2, it reads 5 and lists 2 when expanded.
            if (archived.isNotEmpty()) {
                item(key = "archived-header") {
                    GatherTextButton({ showArchived = !showArchived }) {
                        Text(
                            appText("已归档 (${archived.size})", "Archived (${archived.size})"),
                            color = liquid.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
                if (showArchived) {
                    // The prefix keeps archived keys apart from open-row and selection keys.
                    items(count = visibleArchived.size, key = { "archived-" + visibleArchived[it].id }) { index ->
                        val session = visibleArchived[index]
                        ArchivedSessionRow(
                            session = session,
                            onRestore = { onArchiveSession(session.id, false) },
                            onOpen = { onSelectSession(session.id) },
                            onDelete = { deleteTarget = session },
                            enabled = !mutationsBlocked,
                        )
                    }
                }
            }
        }
        if (selecting) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Select-all works over the visible open sessions only, with the active session
                // passed in.
                GatherTextButton({ selected = toggleVisibleSessionSelection(selected, visible, state.activeSessionId) }) {
                    Text(appText("全选", "All"), color = liquid.text, fontSize = 11.sp)
                }
                GatherTextButton(
                    {
                        // The returned count is not used; the selection is cleared after the call
                        // either way.
                        onArchiveSessions(selected, true)
                        selected = emptySet()
                    },
                    enabled = selected.isNotEmpty() && !mutationsBlocked,
                ) {
                    Text(appText("归档", "Archive"), color = liquid.text, fontSize = 11.sp)
                }
                // The export button shows only when a callback was supplied and, unlike archive
                // and delete, is not disabled while busy.
                if (onExportSessions != null) {
                    GatherTextButton(
                        { onExportSessions(selected) },
                        enabled = selected.isNotEmpty(),
                        content = ComposableSingletons.exportSelectedButtonContent,
                    )
                }
                // Bulk delete only raises the confirmation dialog; deletion happens in its confirm
                // button.
                GatherTextButton(
                    { confirmDeleteSelected = true },
                    enabled = selected.isNotEmpty() && !mutationsBlocked,
                    content = ComposableSingletons.deleteSelectedButtonContent,
                )
            }
        }
    }

    // The dialog shows whenever a row menu sets a rename target; Save closes it only when
    // onRenameSession returns true, otherwise the dialog and typed text stay.
    renameTarget.value?.let { target ->
        GatherAlertDialog(
            onDismissRequest = { renameTarget.value = null },
            confirmButton = {
                GatherTextButton(
                    {
                        if (onRenameSession(target.id, renameText.value)) renameTarget.value = null
                    },
                    enabled = renameText.value.isNotBlank(),
                    content = ComposableSingletons.saveChatNameButtonContent,
                )
            },
            dismissButton = {
                GatherTextButton({ renameTarget.value = null }, content = ComposableSingletons.cancelRenameButtonContent)
            },
            title = ComposableSingletons.renameChatDialogTitle,
            text = {
                GatherOutlinedTextField(
                    value = renameText.value,
                    onValueChange = { renameText.value = it.take(80) },
                    modifier = Modifier.fillMaxWidth().testTag("rename-chat-field"),
                    label = ComposableSingletons.chatNameLabel,
                    singleLine = true,
                )
            },
        )
    }

    // One dialog serves deletes from both selection rows and archived rows.
    deleteTarget?.let { target ->
        GatherAlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                GatherTextButton({
                    // The result is not used; the id is also dropped from the selection so a later
                    // bulk action does not include it.
                    onDeleteSession(target.id)
                    selected = selected - target.id
                    deleteTarget = null
                }, content = ComposableSingletons.confirmDeleteSessionButtonContent)
            },
            dismissButton = {
                GatherTextButton({ deleteTarget = null }, content = ComposableSingletons.cancelDeleteSessionButtonContent)
            },
            title = ComposableSingletons.deleteSessionTitle,
            text = { Text(target.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        )
    }

    // The message reads the selection size at render time, so it matches what the confirm button
    // sends.
    if (confirmDeleteSelected) {
        GatherAlertDialog(
            onDismissRequest = { confirmDeleteSelected = false },
            confirmButton = {
                GatherTextButton({
                    // The returned count is not used; the selection is cleared and the dialog
                    // closed.
                    onDeleteSessions(selected)
                    selected = emptySet()
                    confirmDeleteSelected = false
                }, content = ComposableSingletons.confirmDeleteSelectedButtonContent)
            },
            dismissButton = {
                GatherTextButton({ confirmDeleteSelected = false }, content = ComposableSingletons.cancelDeleteSelectedButtonContent)
            },
            title = ComposableSingletons.deleteSelectedSessionsTitle,
            text = { Text(appText("将删除 ${selected.size} 个会话，无法撤销。", "${selected.size} chats will be deleted. This can't be undone.")) },
        )
    }
}

/** A drawer row in selection mode: a check mark, the title and a delete button. */
@Composable
private fun SelectableSessionRow(
    session: ChatSession,
    selected: Boolean,
    selectable: Boolean,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
    deleteEnabled: Boolean,
) {
    val liquid = LocalLiquidSpec.current
    val deleteLabel = appText("删除对话：", "Delete chat: ") + session.title
    val shape = ContinuousCornerShape(13.dp)
    // When not selected the background is fully transparent; clicking is disabled for unselectable
    // rows, whose title is also drawn muted.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(shape)
            .background(if (selected) liquid.accent.copy(alpha = 0.1f) else liquid.surfaceTint.copy(alpha = 0f), shape)
            .clickable(enabled = selectable, onClick = onToggle)
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            FutureGlyph("check", Modifier, liquid.accentBright, 16.dp, null)
        } else {
            // The spacer matches the check glyph's 16dp so titles line up whether or not a row is
            // selected.
            Spacer(Modifier.size(16.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(
            session.title,
            Modifier.weight(1f),
            color = if (selectable) liquid.text else liquid.muted,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Delete depends only on deleteEnabled, not on selectable, so the active session's row
        // still offers it.
        GatherIconButton(
            onDelete,
            Modifier.semantics { contentDescription = deleteLabel },
            enabled = deleteEnabled,
            content = ComposableSingletons.sessionDeleteGlyph,
        )
    }
}

/** An archived session: open it, restore it to the list, or delete it. */
@Composable
private fun ArchivedSessionRow(
    session: ChatSession,
    onRestore: () -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    enabled: Boolean,
) {
    val liquid = LocalLiquidSpec.current
    val deleteLabel = appText("删除对话：", "Delete chat: ") + session.title
    // Opening is not tied to enabled, so an archived chat can be opened while busy even though
    // restore and delete are disabled.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onOpen).padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            session.title,
            Modifier.weight(1f),
            color = liquid.muted,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        GatherTextButton(onRestore, enabled = enabled) {
            Text(appText("恢复", "Restore"), color = liquid.accentBright, fontSize = 11.sp)
        }
        GatherIconButton(
            onDelete,
            Modifier.semantics { contentDescription = deleteLabel },
            enabled = enabled,
            content = ComposableSingletons.sessionDeleteGlyph,
        )
    }
}
