/*
 * Draws one conversation row of a chat drawer as a callable object: the caller builds it once with
 * the session list, theme spec, callbacks and shared state holders, then invokes it with a lazy
 * item scope and an index. The row highlights the active session, shows a title and a derived
 * subtitle, and hosts an overflow menu. Each row reads and writes the shared actionSessionIdState,
 * so a row's menu is open only while that state holds its session id. Selection, pinning, export,
 * duplication, archiving and renaming are all handed back to the caller through the lambdas and
 * states given at construction.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.ui.components.GatherDropdownMenu
import com.lanlevio.futureai.ui.components.GatherIconButton
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.liquid.touchGlow
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText

/**
 * One conversation row of the drawer: selection highlight, title, subtitle and an actions menu.
 */
class ConversationDrawerItem(
    val items: List<ChatSession>,
    val activeSessionId: String?,
    val spec: LiquidSpec,
    val onSelect: (ChatSession) -> Unit,
    val draftPreviews: Map<String, String>,
    val contentMatches: Map<String, String>,
    val mutationsBlocked: Boolean,
    val sessionActionsPrefix: String,
    val actionSessionIdState: MutableState<String?>,
    val onTogglePinned: (ChatSession) -> Unit,
    val onExportSession: (ChatSession) -> Unit,
    val onDuplicateSession: (ChatSession) -> Unit,
    val onArchive: (ChatSession) -> Unit,
    val renameTargetState: MutableState<ChatSession?>,
    val renameTextState: MutableState<String>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must be within the bounds of items, so the lazy list that calls this must use
        // the size of items as its item count.
        val session = items[index]
        val isActive = session.id == activeSessionId
        val drawerRowShape = ContinuousCornerShape(13.dp)
        // Keyed on the session id, so if this slot later shows a different session it gets a fresh
        // interaction source and no press or glow state carries over.
        val interactionSource = remember(session.id) { MutableInteractionSource() }
        val rowModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
        // The glow is applied before clip and background, and the background uses the same shape,
        // so the highlight and the tint share the rounded outline. The active tint is the accent
        // at alpha 0.09 on light themes and 0.105 on dark ones.
        val surfaceRowModifier = rowModifier
            .touchGlow(drawerRowShape, false, false, interactionSource, false)
            .clip(drawerRowShape)
            .background(
                color = if (isActive) spec.accent.copy(
                    alpha = if (spec.isLight) {
                        0.09f
                    } else {
                        0.105f
                    }
                ) else Color.Transparent,
                shape = drawerRowShape
            )
        // The ripple is disabled and the same interactionSource is passed here, so touchGlow is
        // the only press feedback. Padding comes after clickable, so the padded area still
        // responds to taps.
        val rowModifierCombined = surfaceRowModifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onSelect(session) }
            )
            .padding(start = 10.dp, top = 7.dp, end = 3.dp, bottom = 7.dp)
        Row(
            modifier = rowModifierCombined,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Accent bar marking the active conversation
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(28.dp)
                    .clip(ContinuousCornerShape(100.dp))
                    .background(if (isActive) spec.accentBright else Color.Transparent)
            )
            Spacer(modifier = Modifier.width(9.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = session.title,
                    color = spec.text,
                    fontSize = 13.sp,
                    fontWeight = if (isActive) {
                        FontWeight.SemiBold
                    } else {
                        FontWeight.Medium
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A draft takes the place of any content match, so searchPreview holds the draft
                // text whenever a draft exists.
                val draftPreview = draftPreviews[session.id]
                val searchPreview = draftPreview ?: contentMatches[session.id]
                // A draft wins over the active label, a search match over the pinned label
                val subtitle = if (searchPreview != null && draftPreview != null) {
                    appText("草稿", "Draft") + " · " + searchPreview
                } else if (isActive) {
                    appText("当前对话", "Current chat") + " · " + drawerRelativeTime(session.updatedAt)
                } else if (searchPreview != null) {
                    searchPreview
                } else if (session.isPinned) {
                    appText("已置顶", "Pinned") + " · " + drawerRelativeTime(session.updatedAt)
                } else {
                    drawerRelativeTime(session.updatedAt)
                }
                // Only a row with a draft gets the bright accent colour; every other subtitle uses
                // the muted colour.
                Text(
                    text = subtitle,
                    color = if (draftPreview != null) spec.accentBright else spec.muted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The button and its menu share a Box, so the dropdown is positioned relative to the
            // button.
            Box {
                // A click stores this session's id in the shared state, which closes any menu open
                // on another row. The button is given !mutationsBlocked.
                GatherIconButton(
                    { actionSessionIdState.value = session.id },
                    Modifier.semantics {
                        // The label is the prefix, a space and the title. For example, a prefix of
                        // "Actions for" and a title of "Trip" give "Actions for Trip".
                        contentDescription = "$sessionActionsPrefix ${session.title}"
                    },
                    !mutationsBlocked
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MoreVert,
                        contentDescription = null,
                        tint = spec.muted
                    )
                }
                val isActionMenuOpen = actionSessionIdState.value == session.id
                // Dismissing the menu clears the shared id, which closes it without changing any
                // other row.
                GatherDropdownMenu(
                    isActionMenuOpen,
                    { actionSessionIdState.value = null }
                ) {
                    // Receives the shared action, rename-target and rename-text states along with
                    // the callbacks, so the menu's actions can act on this session.
                    SessionMenuContent(
                        onTogglePinned = onTogglePinned,
                        session = session,
                        onExportSession = onExportSession,
                        mutationsBlocked = mutationsBlocked,
                        onDuplicateSession = onDuplicateSession,
                        activeSessionId = activeSessionId,
                        onArchive = onArchive,
                        actionSessionIdState = actionSessionIdState,
                        renameTargetState = renameTargetState,
                        renameTextState = renameTextState
                    )
                }
            }
        }
    }
}
