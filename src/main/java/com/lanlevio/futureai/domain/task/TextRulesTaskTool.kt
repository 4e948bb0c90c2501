/*
 * Checks a text against literal rules: every contains rule must occur in the text and no excludes
 * rule may occur. Rules arrive as newline-separated strings; each line is trimmed and blank lines
 * are dropped. The result carries a hand-built JSON object whose keys match the declared output
 * schema, a readable summary, evidence for two verification rules, and a confirmedSuccess flag
 * equal to the pass result.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonMini

class TextRulesTaskTool : TaskTool {
    override val definition = ToolDefinition(
        id = TaskToolIds.TEXT_RULES,
        name = "文本规则检查",
        description = "按用户给定的包含/排除字面规则检查文本",
        parameters = mapOf(
            "text" to ToolParameter(ParameterType.STRING),
            "contains" to ToolParameter(ParameterType.STRING, required = false),
            "excludes" to ToolParameter(ParameterType.STRING, required = false)
        ),
        capabilityTags = setOf("deterministic", "text-validation", "local-read"),
        permissions = setOf(ToolPermission.LOCAL_READ),
        false,
        false,
        true,
        timeoutMillis = 3_000,
        maxCalls = 0,
        verificationRuleIds = listOf("structure.non-empty-output", "status.confirmed-success",
            "business.text-rules", "evidence.current-step"),
        outputSchema = mapOf(
            "passed" to TaskOutputField(TaskOutputType.BOOLEAN),
            "missing" to TaskOutputField(TaskOutputType.ARRAY),
            "excludedPresent" to TaskOutputField(TaskOutputType.ARRAY)
        )
    )

    override suspend fun execute(
        input: Map<String, String>,
        context: ToolExecutionContext
    ): ToolExecutionResult {
        // A missing text input makes checkNotNull throw IllegalStateException.
        val text = checkNotNull(input["text"]) { "" }
        // Example: "a\n  \nb " yields the rules [a, b].
        val contains = input["contains"].orEmpty().split('\n')
            .map { it.trim() }.filter { it.isNotBlank() }
        val excludes = input["excludes"].orEmpty().split('\n')
            .map { it.trim() }.filter { it.isNotBlank() }
        // With no rules, passed would be trivially true, so an empty rule set throws
        // IllegalArgumentException instead.
        require(contains.isNotEmpty() || excludes.isNotEmpty()) { "至少需要一条包含或排除规则" }
        // Matching is a case-sensitive substring search: text "hello world" with contains [hello,
        // bye] and excludes [world] gives missing [bye], present [world] and passed false.
        val missing = contains.filter { it !in text }
        val present = excludes.filter { it in text }
        val passed = missing.isEmpty() && present.isEmpty()
        val evidenceSummaries = mapOf(
            "business.text-rules" to "",
            "evidence.current-step" to "证据由当前任务步骤的本地文本规则检查器生成"
        )
        return ToolExecutionResult(
            """{"passed":$passed,"missing":[${missing.joinToString(",") { JsonMini.quote(it) }}],"excludedPresent":[${present.joinToString(",") { JsonMini.quote(it) }}]}""",
            if (passed) "所有文本规则均通过" else "文本规则未全部满足",
            evidenceSummaries.map { (ruleId, summary) ->
                NewEvidence(ruleId, definition.id, summary)
            },
            confirmedSuccess = passed
        )
    }
}
