/*
 * Draws one chat message as a column: a header row with the author, a saved marker and an actions
 * menu, then the message body, then an optional retry button. The body depends on the role.
 * Assistant text goes through the Markdown renderer, and user and system text is plain selectable
 * text. Attachment names and a status line follow the text. Two pieces of local state are kept:
 * whether the menu is open, and a short-lived "copied" flag that both the menu's copy action and
 * code-block copies set. Every menu action closes the menu before it calls its callback, so the
 * menu is already gone when the caller reacts.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.model.MessageStatus
import com.lanlevio.futureai.ui.components.GatherDropdownMenu
import com.lanlevio.futureai.ui.components.GatherDropdownMenuItem
import com.lanlevio.futureai.ui.components.GatherIconButton
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText

/**
 * One message: who wrote it, its text and attachments, its status, the retry button of a failed
 * turn and a menu of message actions. Actions whose callback is null (features not joined yet)
 * are left out of the menu.
 */
@Composable
internal fun MessageBubble(
    bubble: ChatBubble,
    index: Int,
    showRetry: Boolean,
    onRegenerate: (Int) -> Unit,
    onRetry: (Int) -> Unit,
    key: String,
    speaking: Boolean,
    onSpeak: ((String, String) -> Unit)?,
    onEdit: (Int) -> Unit,
    onShare: ((String) -> Unit)?,
    onToggleBookmark: (Int) -> Unit,
    onRemember: ((String) -> Unit)?,
    onBranch: (Int) -> Unit,
    canBranch: Boolean,
) {
    // Theme colours and flags for the current surface. The light/dark alpha choices below read
    // `isLight` from here.
    val liquid = LocalLiquidSpec.current
    val isUser = bubble.role == MessageRole.USER
    // One shape instance is shared by clip, background and border, so the fill and the outline
    // follow the same corners.
    val shape = ContinuousCornerShape(18.dp)
    var menuOpen by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Keyed on `copied`, so the effect restarts each time the flag flips. Copying at t=0 sets it
    // true, and at 1400 ms it goes back to false. The restart with false then does nothing.
    // Setting `copied` to true again while it is already true does not change the key, so the 1400
    // ms countdown is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            kotlinx.coroutines.delay(1400)
            copied = false
        }
    }
    // For an assistant reply, the per-message model label wins over the generic assistant label
    // whenever it is non-null.
    val roleLabel = when (bubble.role) {
        MessageRole.USER -> appText("你", "You")
        MessageRole.ASSISTANT -> bubble.modelLabel ?: appText("助手", "Assistant")
        MessageRole.SYSTEM -> appText("系统", "System")
    }
    // A null label for SENT means a finished message shows no status line (see the check further
    // down).
    val statusLabel = when (bubble.status) {
        MessageStatus.GENERATING -> appText("正在生成…", "Generating…")
        MessageStatus.FAILED -> appText("回复失败", "Reply failed")
        MessageStatus.CANCELLED -> appText("已停止", "Stopped")
        MessageStatus.SENT -> null
    }
    // The bubble index is appended to this label in the button's content description, so each
    // message's actions button has its own distinct description.
    val moreLabel = appText("消息操作", "Message actions")
    Column(
        Modifier.fillMaxWidth().testTag("chat-message-$index"),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(roleLabel, color = liquid.muted, fontSize = 11.sp, maxLines = 1)
            if (bubble.isBookmarked) {
                Text(" · " + appText("已收藏", "Saved"), color = liquid.accentBright, fontSize = 11.sp)
            }
            Box {
                GatherIconButton(
                    { menuOpen = true },
                    Modifier.semantics { contentDescription = "$moreLabel $index" },
                ) {
                    FutureGlyph("more", Modifier, liquid.muted, 16.dp, null)
                }
                GatherDropdownMenu(menuOpen, { menuOpen = false }) {
                    // The clipboard write is passed in as a lambda, and the callback that sets
                    // `copied` is passed as the last argument, so the same helper also serves the
                    // code-block copy below.
                    GatherDropdownMenuItem(
                        text = { Text(if (copied) appText("已复制", "Copied") else appText("复制", "Copy")) },
                        onClick = {
                            menuOpen = false
                            copyMessageText(bubble.text, { clipboard.setText(AnnotatedString(it)) }) { copied = true }
                        },
                    )
                    // Edit-and-resend is offered only on user messages. Regenerate is offered only
                    // on assistant messages that are not still generating. System messages get
                    // neither.
                    if (isUser) {
                        GatherDropdownMenuItem(
                            text = ComposableSingletons.editAndResendMenuText,
                            onClick = {
                                menuOpen = false
                                onEdit(index)
                            },
                        )
                    } else if (bubble.role == MessageRole.ASSISTANT && bubble.status != MessageStatus.GENERATING) {
                        GatherDropdownMenuItem(
                            text = { Text(appText("重新生成", "Regenerate")) },
                            onClick = {
                                menuOpen = false
                                onRegenerate(index)
                            },
                        )
                    }
                    GatherDropdownMenuItem(
                        text = { Text(if (bubble.isBookmarked) appText("取消收藏", "Remove from saved") else appText("收藏", "Save")) },
                        onClick = {
                            menuOpen = false
                            onToggleBookmark(index)
                        },
                    )
                    // Speak, share and remember each appear only when the caller passed a
                    // callback. The null check also lets the callback be called directly inside
                    // the item.
                    if (onSpeak != null) {
                        // The `key` is passed along with the text. The label switches to "stop"
                        // while `speaking` is true.
                        GatherDropdownMenuItem(
                            text = { Text(if (speaking) appText("停止朗读", "Stop reading") else appText("朗读", "Read aloud")) },
                            onClick = {
                                menuOpen = false
                                onSpeak(key, bubble.text)
                            },
                        )
                    }
                    if (onShare != null) {
                        GatherDropdownMenuItem(
                            text = ComposableSingletons.shareMessageMenuText,
                            onClick = {
                                menuOpen = false
                                onShare(bubble.text)
                            },
                        )
                    }
                    if (onRemember != null) {
                        GatherDropdownMenuItem(
                            text = ComposableSingletons.addToMemoryMenuText,
                            onClick = {
                                menuOpen = false
                                onRemember(bubble.text)
                            },
                        )
                    }
                    // Branching depends on a flag from the caller rather than a nullable callback,
                    // so `onBranch` is always supplied, even when the item is hidden.
                    if (canBranch) {
                        GatherDropdownMenuItem(
                            text = ComposableSingletons.branchFromHereMenuText,
                            onClick = {
                                menuOpen = false
                                onBranch(index)
                            },
                        )
                    }
                }
            }
        }
        // Bubbles are capped at 560 dp wide. User bubbles use the accent colour and other roles
        // use the surface tint, each with a different alpha on light and dark themes, e.g. an
        // accent alpha of 0.14 on light and 0.22 on dark.
        Column(
            Modifier.widthIn(max = 560.dp)
                .clip(shape)
                .background(
                    if (isUser) liquid.accent.copy(alpha = if (liquid.isLight) 0.14f else 0.22f)
                    else liquid.surfaceTint.copy(alpha = if (liquid.isLight) 0.55f else 0.32f),
                    shape,
                )
                .border(0.5.dp, liquid.surfaceEdge.copy(alpha = 0.25f), shape)
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A message with empty text, such as one that only carries attachments, skips the text
            // block entirely and shows just the attachment lines.
            if (bubble.text.isNotEmpty()) {
                SelectionContainer {
                    // Only assistant text is parsed as Markdown. A code block's copy action reuses
                    // the same copy helper and the same `copied` flag as the menu's copy item.
                    if (bubble.role == MessageRole.ASSISTANT) {
                        ChatMarkdownContent(bubble.text) { code ->
                            copyMessageText(code, { clipboard.setText(AnnotatedString(it)) }) { copied = true }
                        }
                    } else {
                        Text(bubble.text, color = liquid.text, fontSize = 15.sp, lineHeight = 22.sp)
                    }
                }
            }
            // Each attachment is shown by name on a single line; nothing here opens it.
            bubble.attachments.forEach { attachment ->
                Text("📎 " + attachment.name, color = liquid.muted, fontSize = 12.sp, maxLines = 1)
            }
            if (statusLabel != null) {
                // Failed replies use the danger colour. Generating and stopped replies use the
                // muted colour.
                Text(
                    statusLabel,
                    color = if (bubble.status == MessageStatus.FAILED) liquid.danger else liquid.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Whether to offer retry is decided by the caller; this bubble does not derive it from its
        // own status.
        if (showRetry) {
            GatherTextButton({ onRetry(index) }, content = ComposableSingletons.retryMessageButtonContent)
        }
    }
}
