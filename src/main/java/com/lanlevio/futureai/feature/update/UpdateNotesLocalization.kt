/*
 * Picks one language block out of bilingual release-notes markdown and drops trailing metadata
 * lines. The requested language's block, or the first block if that language is missing, runs from
 * just after its header to the next header or metadata line. Text with no headers is kept whole,
 * up to the first metadata line.
 */
package com.lanlevio.futureai.feature.update

/** 从双语 Release Notes 中选择当前语言块；没有标记时保持历史内容兼容。 */
internal fun localizedReleaseNotes(markdown: String, english: Boolean): String {
    // A line counts as a header only if, after '#', brackets, a trailing colon and case are
    // removed, nothing but a language word is left. For example, "## English:" becomes "english",
    // which maps to "en", while "English notes" is not a header.
    fun language(line: String): String? =
        line.trim().trim('#').trim().removePrefix("[").removeSuffix("]").removePrefix("【").removeSuffix("】").trim().trimEnd(':', '：').trim().lowercase().let {
            when (it) {
                "english", "en", "英文" -> "en"
                "中文", "简体中文", "chinese", "zh" -> "zh"
                else -> null
            }
        }

    fun isMetadata(line: String): Boolean {
        val trimmed = line.trim()
        return trimmed.startsWith("<!-- CONIX_UPDATE", ignoreCase = true) ||
            trimmed.startsWith("<div hidden", ignoreCase = true) ||
            trimmed.matches(Regex("(?i)^#{1,6}\\s*(sha-?256|release metadata|版本元数据).*")) ||
            trimmed.matches(Regex("(?i)^sha-?256\\s*:.*"))
    }

    // Removing carriage returns lets Windows line endings still compare equal to the header words.
    val lines = markdown.replace("\r", "").lines()
    val headers = lines.mapIndexedNotNull { index, line ->
        language(line)?.let { index to it }
    }
    if (headers.isEmpty()) return stripReleaseMetadata(lines).joinToString("\n").trim()
    val wanted = if (english) "en" else "zh"
    val selected = headers.firstOrNull { it.second == wanted } ?: headers.first()
    // If no later header or metadata line exists, the block runs to the end of the text.
    val until = lines.indices.firstOrNull { it > selected.first && (language(lines[it]) != null || isMetadata(lines[it])) } ?: lines.size
    return stripReleaseMetadata(lines.subList(selected.first + 1, until)).joinToString("\n").trim()
}

/**
 * Everything from the first metadata line onward is dropped, even ordinary text that follows it.
 */
private fun stripReleaseMetadata(lines: List<String>): List<String> =
    lines.takeWhile { !isReleaseMetadata(it) }

private fun isReleaseMetadata(line: String): Boolean {
    val trimmed = line.trim()
    return trimmed.startsWith("<!-- CONIX_UPDATE", ignoreCase = true) ||
        trimmed.startsWith("<div hidden", ignoreCase = true) ||
        trimmed.matches(Regex("(?i)^#{1,6}\\s*(sha-?256|release metadata|版本元数据).*")) ||
        trimmed.matches(Regex("(?i)^sha-?256\\s*:.*"))
}
