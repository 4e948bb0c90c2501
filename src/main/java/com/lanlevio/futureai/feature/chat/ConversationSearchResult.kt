package com.lanlevio.futureai.feature.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight

/**
 * One hit of the search inside a conversation. The result row reads the snippet as [preview]
 * and the attachment names as [matchedAttachments].
 */
internal data class ConversationSearchResult(
    val messageIndex: Int,
    val snippet: String,
    val matchingAttachmentNames: List<String>,
    val matchCount: Int,
) {
    val preview: String get() = snippet
    val matchedAttachments: List<String> get() = matchingAttachmentNames
}

/** [text] with every literal, case-insensitive occurrence of [query] coloured and bold. */
internal fun highlightedSearchText(text: String, query: String, color: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    literalMatchRanges(text, query).forEach { range ->
        addStyle(SpanStyle(color = color, fontWeight = FontWeight.SemiBold), range.first, range.last + 1)
    }
}

/** A bookmarked message of any session, as the saved-messages panel lists it. */
data class SavedMessageEntry(
    val sessionId: String,
    val sessionTitle: String,
    val messageIndex: Int,
    val message: ChatBubble,
)
