/*
 * Turns chat text into a flat list of markdown blocks: fenced code, pipe tables, headings,
 * dividers, block quotes, one-line list items and paragraphs. parseChatMarkdown walks the lines
 * with one index and tries each block kind in a fixed order; the branch that matches consumes its
 * lines and moves the index past them. tableHeader and startsBlock decide where a paragraph or
 * table body stops, and tableCells splits rows into cells. Any exception during parsing returns
 * one paragraph holding the untouched source.
 */
package com.lanlevio.futureai.feature.chat

/**
 * The order of the tests settles ties. A fence wins over everything, and a divider is tested
 * before list items, so "- - -" becomes a divider rather than a list item.
 */
internal fun parseChatMarkdown(source: String): List<MarkdownBlock> = try {
    val lines = source.split('\n')
    val blocks = mutableListOf<MarkdownBlock>()
    var index = 0
    while (index < lines.size) {
        val line = lines[index].removeSuffix("\r")
        if (line.isBlank()) { index++; continue }
        if (line.trimStart().startsWith("```")) {
            // The language is the first word after the backticks, e.g. "```kotlin title" gives
            // "kotlin" and a bare "```" gives an empty string.
            val language = line.trimStart().drop(3).trim().takeWhile { !it.isWhitespace() }
            index++
            val code = buildList {
                // Code lines are kept raw until a line whose trimmed start is a fence. Without a
                // closing fence the block runs to the end of the text.
                while (index < lines.size && !lines[index].removeSuffix("\r").trimStart().startsWith("```")) {
                    add(lines[index]); index++
                }
                if (index < lines.size && isNotEmpty()) set(lastIndex, last().removeSuffix("\r"))
                if (index < lines.size) index++
            }
            blocks += MarkdownBlock.Code(code.joinToString("\n"), language)
            continue
        }
        if (tableHeader(lines, index)) {
            val headers = line.tableCells()
            val aligns = lines[index + 1].tableCells().map {
                when {
                    it.startsWith(":") && it.endsWith(":") -> MarkdownAlignment.CENTER
                    it.endsWith(":") -> MarkdownAlignment.END
                    else -> MarkdownAlignment.START
                }
            }
            index += 2
            val rows = mutableListOf<List<String>>()
            while (index < lines.size && lines[index].isNotBlank() && lines[index].contains('|') && !startsBlock(lines[index])) {
                val cells = lines[index].tableCells()
                // Each row is padded or cut to the header count, e.g. three headers and the row "a
                // | b" give ["a", "b", ""].
                rows += List(headers.size) { cells.getOrElse(it) { "" } }
                index++
            }
            blocks += MarkdownBlock.Table(headers, rows, aligns)
            continue
        }
        // The level is the count of leading hashes, and trailing hashes after a space are dropped,
        // e.g. "## Title ##" gives level 2 and "Title", while "## C#" keeps "C#".
        Regex("^ {0,3}(#{1,6})\\s+(.+?)(?:\\s+#+)?\\s*$").matchEntire(line)?.let {
            blocks += MarkdownBlock.Heading(it.groupValues[1].length, it.groupValues[2])
            index++
            continue
        }
        if (line.trim().matches(Regex("(?:(?:\\*\\s*){3,}|(?:-\\s*){3,}|(?:_\\s*){3,})"))) {
            blocks += MarkdownBlock.Divider; index++; continue
        }
        if (Regex("^ {0,3}>\\s?(.*)$").matchEntire(line) != null) {
            val quote = mutableListOf<String>()
            while (index < lines.size) {
                val match = Regex("^ {0,3}>\\s?(.*)$").matchEntire(lines[index].removeSuffix("\r")) ?: break
                quote += match.groupValues[1]; index++
            }
            blocks += MarkdownBlock.Quote(quote.joinToString("\n")); continue
        }
        // Each matching line becomes its own item with its marker, e.g. "2) buy" gives marker "2)"
        // and text "buy". Following lines are not joined to it.
        Regex("^\\s{0,3}([-+*]|\\d+[.)])\\s+(.+)$").matchEntire(line)?.let {
            blocks += MarkdownBlock.ListItem(it.groupValues[1], it.groupValues[2])
            index++
            continue
        }
        val paragraph = mutableListOf<String>()
        while (index < lines.size && lines[index].removeSuffix("\r").isNotBlank() &&
            !startsBlock(lines[index].removeSuffix("\r")) && !tableHeader(lines, index)
        ) { paragraph += lines[index].removeSuffix("\r"); index++ }
        // The paragraph loop takes nothing when startsBlock flags this line but no block branch
        // above matched it. The line is taken here so the index still advances and the loop cannot
        // stall.
        if (paragraph.isEmpty()) { paragraph += lines[index]; index++ }
        blocks += MarkdownBlock.Paragraph(paragraph.joinToString("\n"))
    }
    blocks
} catch (e: Exception) {
    listOf(MarkdownBlock.Paragraph(source))
}

/**
 * Every delimiter cell must be three or more dashes with optional colons, and both rows must have
 * the same number of cells. For example ":--:" has only two dashes, so it rejects the table.
 */
private fun tableHeader(lines: List<String>, index: Int): Boolean {
    if (index + 1 >= lines.size || !lines[index].contains('|')) return false
    val headers = lines[index].tableCells()
    val aligns = lines[index + 1].tableCells()
    return headers.size == aligns.size && aligns.all { it.matches(Regex(":?-{3,}:?")) }
}

// Splits a table row into trimmed cells; escaped pipes and pipes inside code spans don't split.
private fun String.tableCells(): List<String> {
    val cells = mutableListOf<String>()
    val current = StringBuilder()
    var escaped = false
    var inlineCode = false
    trim().removePrefix("|").removeSuffix("|").forEach { c ->
        when {
            // An escaped '|' becomes a plain pipe. Any other escaped character keeps its
            // backslash, e.g. "\*" stays "\*".
            escaped -> { if (c != '|') current.append('\\'); current.append(c); escaped = false }
            c == '\\' -> escaped = true
            // Backticks toggle the code-span state, so "`a|b` | c" gives the two cells "`a|b`" and
            // "c".
            c == '`' -> { inlineCode = !inlineCode; current.append(c) }
            c == '|' && !inlineCode -> { cells += current.toString().trim(); current.clear() }
            else -> current.append(c)
        }
    }
    if (escaped) current.append('\\')
    cells += current.toString().trim()
    return cells
}

private fun startsBlock(line: String): Boolean = line.trimStart().startsWith("```") ||
    line.contains(Regex("^ {0,3}#{1,6}\\s+")) || line.contains(Regex("^ {0,3}>")) ||
    line.contains(Regex("^\\s{0,3}([-+*]|\\d+[.)])\\s+")) ||
    line.trim().matches(Regex("(?:(?:\\*\\s*){3,}|(?:-\\s*){3,}|(?:_\\s*){3,})"))
