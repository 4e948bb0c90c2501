/*
 * Sorts a prompt into a ModelTask through checks in a fixed order: length first, then substring
 * marker lists for coding, reasoning and analysis, then the image flag, with GENERAL as the
 * fallback.
 */
package com.lanlevio.futureai.domain.ai

object TaskClassifier {
    private const val LONG_TEXT_CHARS = 12_000
    private val CODE_MARKERS = listOf("```", "代码", "编程", "debug", "stack trace", "refactor", "implement", "function", "class ")
    private val REASONING_MARKERS = listOf("证明", "推导", "逐步分析", "why does", "prove ", "derive ", "reason through")
    private val ANALYSIS_MARKERS = listOf("比较", "分析", "评估", "总结", "analyze", "compare", "evaluate", "summarize")

    fun classify(prompt: String, requiresImages: Boolean = false): ModelTask {
        // Runs before any marker test, so a 12,000-character prompt full of code is still
        // LONG_CONTEXT.
        if (prompt.length >= LONG_TEXT_CHARS) return ModelTask.LONG_CONTEXT
        val lower = prompt.lowercase()
        if (CODE_MARKERS.any { it in lower }) return ModelTask.CODING
        if ("```" in prompt) return ModelTask.CODING
        if (REASONING_MARKERS.any { it in lower }) return ModelTask.REASONING
        if (ANALYSIS_MARKERS.any { it in lower }) return ModelTask.ANALYSIS
        if (requiresImages) return ModelTask.ANALYSIS
        return ModelTask.GENERAL
    }

    /**
     * Rounds chars/4 up with a floor of 1: 10 chars gives 3, and an empty string gives 1.
     */
    fun estimateTokens(text: String): Int = ((text.length + 3) / 4).coerceAtLeast(1)
}
