/*
 * Renders one conversation search hit as a clickable card. The card shows a header with the
 * one-based message number, the sender and an optional model label, then the highlighted preview,
 * then one highlighted line for each matched attachment. The row looks up its bubble by the
 * result's message index, so that index must be valid for messages. A click passes the index to
 * jumpAfterMotion through JumpToResultAction, and LocateLabelSemantics gives the row its spoken
 * label. The row whose index equals selected gets an accent border.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.liquid.interactiveSoftSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText

@Composable
internal fun SearchResultRow(
    index: Int,
    result: ConversationSearchResult,
    messages: List<ChatBubble>,
    query: String,
    selected: Int,
    spec: LiquidSpec,
    jumpAfterMotion: (Int) -> Unit,
) {
    // Indexes messages directly, so a result whose message index lies outside this list would
    // throw here.
    val bubble = messages[result.messageIndex]
    val shape = ContinuousCornerShape(18.dp)
    // Shown numbers are one-based: messageIndex 0 reads as message 1, in both the label and the
    // header.
    val locateLabel = appText(
        "定位第 ${result.messageIndex + 1} 条消息",
        "Jump to message ${result.messageIndex + 1}",
    )
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .interactiveSoftSurface(shape)
            .border(
                width = if (index == selected) 1.dp else 0.dp,
                color = if (index == selected) spec.accentBright.copy(alpha = 0.50f) else Color.Unspecified,
                shape = shape,
            )
            .clickable(
                role = Role.Button,
                onClick = JumpToResultAction(jumpAfterMotion, result),
            )
            .semantics(mergeDescendants = false, LocateLabelSemantics(locateLabel))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            text = "${result.messageIndex + 1} · ${if (bubble.role == MessageRole.USER) appText("我", "You") else "AI"}" +
                (bubble.modelLabel?.let { " · $it" }.orEmpty()),
            color = spec.muted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // A blank preview is skipped, so a hit found only in attachments shows just the header and
        // its file lines.
        if (result.preview.isNotBlank()) {
            Text(
                text = highlightedSearchText(result.preview, query.trim(), spec.accentBright),
                color = spec.text,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
        result.matchedAttachments.forEach { name ->
            Text(
                text = highlightedSearchText(appText("附件 · ", "File · ") + name, query.trim(), spec.accentBright),
                color = spec.muted,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
