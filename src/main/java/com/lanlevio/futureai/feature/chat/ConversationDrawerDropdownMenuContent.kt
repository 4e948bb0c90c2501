/*
 * Renders the actions menu for one chat session, in order: pin toggle, rename, export, duplicate,
 * archive. The pin and rename handlers are built from the session and the shared
 * actionSessionIdState, and rename also gets the two rename states. Export, duplicate and archive
 * each reset actionSessionIdState to null first and then pass session.id to their callback.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.ui.components.GatherDropdownMenuItem

// Items of the per-conversation action menu in the drawer.
@Composable
internal fun ColumnScope.ConversationDrawerDropdownMenuContent(
    onTogglePinned: (String) -> Boolean,
    session: ChatSession,
    onExportSession: (String) -> Unit,
    mutationsBlocked: Boolean,
    onDuplicateSession: (String) -> Boolean,
    activeSessionId: String?,
    onArchive: (String) -> Boolean,
    actionSessionIdState: MutableState<String?>,
    renameTargetState: MutableState<ChatSession?>,
    renameTextState: MutableState<String>,
) {
    // The label comes from PinToggleLabel for this session, so it follows the session's current
    // state.
    GatherDropdownMenuItem(
        text = { PinToggleLabel(session)() },
        onClick = TogglePinnedAction(onTogglePinned, session, actionSessionIdState),
    )
    // RenameAction gets both rename states, so it can set the target session and its edit text
    // together.
    GatherDropdownMenuItem(
        text = ComposableSingletons.renameChatMenuText,
        onClick = RenameAction(session, actionSessionIdState, renameTargetState, renameTextState),
    )
    // Export is always enabled, unlike duplicate and archive.
    GatherDropdownMenuItem(
        text = ComposableSingletons.exportChatMenuText,
        onClick = {
            actionSessionIdState.value = null
            onExportSession(session.id)
        },
    )
    // Disabled while mutationsBlocked is true.
    GatherDropdownMenuItem(
        text = ComposableSingletons.duplicateChatMenuText,
        onClick = {
            actionSessionIdState.value = null
            onDuplicateSession(session.id)
        },
        enabled = !mutationsBlocked,
    )
    // The session that is currently open can't be archived; with a null activeSessionId, archive
    // is enabled for every row.
    GatherDropdownMenuItem(
        text = ComposableSingletons.archiveChatMenuText,
        onClick = {
            actionSessionIdState.value = null
            onArchive(session.id)
        },
        enabled = session.id != activeSessionId,
    )
}
