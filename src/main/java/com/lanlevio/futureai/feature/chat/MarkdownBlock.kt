package com.lanlevio.futureai.feature.chat

/** Column alignment of a Markdown table. */
internal enum class MarkdownAlignment { START, CENTER, END }

/** A block of assistant Markdown as [parseChatMarkdown] splits it. */
internal sealed class MarkdownBlock {
    data class Code(val code: String, val language: String) : MarkdownBlock()
    data class Table(val headers: List<String>, val rows: List<List<String>>, val aligns: List<MarkdownAlignment>) : MarkdownBlock()
    data class Heading(val level: Int, val text: String) : MarkdownBlock()
    data object Divider : MarkdownBlock()
    data class Quote(val text: String) : MarkdownBlock()
    data class ListItem(val marker: String, val text: String) : MarkdownBlock()
    data class Paragraph(val text: String) : MarkdownBlock()
}
