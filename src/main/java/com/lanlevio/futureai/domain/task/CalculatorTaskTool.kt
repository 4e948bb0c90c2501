/*
 * Evaluates an arithmetic expression through SafeCalculator and returns the number as JSON output,
 * along with two evidence entries. Success is confirmed when no numeric expectation is given, or
 * when the result lies within 1e-9 of it.
 */
package com.lanlevio.futureai.domain.task

import kotlin.math.abs

class CalculatorTaskTool : TaskTool {
    override val definition = ToolDefinition(
        id = TaskToolIds.CALCULATOR,
        name = "本地计算",
        description = "使用受限算术解析器进行确定性计算",
        parameters = mapOf("expression" to ToolParameter(ParameterType.STRING), "expected" to ToolParameter(ParameterType.NUMBER, required = false)),
        capabilityTags = setOf("deterministic", "local-compute"),
        permissions = emptySet(),
        false,
        false,
        true,
        3000L,
        0,
        listOf("structure.non-empty-output", "status.confirmed-success", "result.calculation-matches-expression", "evidence.current-step"),
        mapOf("value" to TaskOutputField(TaskOutputType.NUMBER))
    )

    override suspend fun execute(input: Map<String, String>, context: ToolExecutionContext): ToolExecutionResult {
        // A missing expression throws IllegalStateException through error(). Any failure inside
        // SafeCalculator propagates to the caller unchanged.
        val value = SafeCalculator.evaluate(input["expression"] ?: error("缺少 expression"))
        // An expected value that does not parse as a number becomes null, so it counts as no
        // expectation and success is still confirmed.
        val expected = input["expected"]?.toDoubleOrNull()
        // If evaluation yields 2.0, expected "2.0000000001" passes with a difference of 1e-10,
        // while expected "2.01" fails. The summary text keeps at most 80 characters of the value.
        return ToolExecutionResult(
            """{"value":$value}""",
            "已计算表达式，结果 ${value.toString().take(80)}",
            listOf(
                NewEvidence("result.calculation-matches-expression", definition.id, "本地算术表达式与输出数值可重复核验"),
                NewEvidence("evidence.current-step", definition.id, "证据由当前任务步骤的本地计算器生成")
            ),
            confirmedSuccess = expected == null || abs(value - expected) <= 1.0e-9
        )
    }
}
