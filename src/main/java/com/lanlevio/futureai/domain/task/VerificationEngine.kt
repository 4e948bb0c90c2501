/*
 * Checks one executed task step against every verification rule id listed on that step. Each rule
 * is judged from one source: the tool's output text, the evidence list, the approval flag or the
 * execution's confirmed-success flag. The per-rule statuses are then folded into one overall
 * status by precedence and paired with a reason. The result also carries the ids of evidence tied
 * to this task and step. An unknown rule id yields INCONCLUSIVE rather than an error.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import kotlin.math.abs

/** 本地验证引擎只读取显式字段，不把模型完成声明当作成功依据。 */
class VerificationEngine {
    fun verify(
        taskId: String,
        step: TaskStep,
        tool: ToolDefinition,
        execution: ToolExecutionResult,
        evidence: List<EvidenceReference>,
        approved: Boolean,
        nowMs: Long
    ): VerificationResult {
        // Each rule becomes a (status, ruleId) pair in the step's list order, and a repeated id is
        // evaluated again.
        val results = step.verificationRuleIds.map { ruleId ->
            val status = when (ruleId) {
                "structure.non-empty-output" -> {
                    if (hasValidOutputShape(execution.output, tool.outputSchema)) VerificationStatus.VERIFIED else VerificationStatus.FAILED
                }
                "result.calculation-matches-expression" -> {
                    val expected = step.input["expected"]?.toDoubleOrNull()
                    // Only a numeric "value" field counts, so malformed JSON or a non-number gives
                    // null and the rule fails.
                    val actual = runCatching { JsonMini.parse(execution.output).asObject()?.entries?.get("value")?.let { (it as? JsonValue.JNumber)?.value } }.getOrNull()
                    // getValue throws when "expression" is missing, and runCatching turns that
                    // into null.
                    val recomputed = runCatching { SafeCalculator.evaluate(step.input.getValue("expression")) }.getOrNull()
                    // The absolute tolerance is 1e-9, so an actual of 0.3 against a recomputed
                    // 0.30000000000000004 passes. The expected comparison is skipped when there is
                    // no parseable "expected" input.
                    if (actual != null && recomputed != null && abs(actual - recomputed) <= 1e-9 && (expected == null || abs(actual - expected) <= 1e-9)) VerificationStatus.VERIFIED else VerificationStatus.FAILED
                }
                "business.json-valid" -> if (jsonBoolean(execution.output, "valid") == true) VerificationStatus.VERIFIED else VerificationStatus.FAILED
                "business.text-rules" -> if (jsonBoolean(execution.output, "passed") == true) VerificationStatus.VERIFIED else VerificationStatus.FAILED
                "evidence.current-step" -> if (evidence.any { it.taskId == taskId && it.stepId == step.id && it.source == tool.id && it.ruleId == ruleId }) VerificationStatus.VERIFIED else VerificationStatus.FAILED
                "manual.user-confirmation" -> if (approved) VerificationStatus.VERIFIED else VerificationStatus.REQUIRES_APPROVAL
                "status.confirmed-success" -> if (execution.confirmedSuccess) VerificationStatus.VERIFIED else VerificationStatus.FAILED
                else -> VerificationStatus.INCONCLUSIVE
            }
            status to ruleId
        }
        // Precedence runs FAILED, then REQUIRES_APPROVAL, then INCONCLUSIVE. For example,
        // [VERIFIED, REQUIRES_APPROVAL, INCONCLUSIVE] gives REQUIRES_APPROVAL. An empty rule list
        // is INCONCLUSIVE, never VERIFIED.
        val overall = when {
            results.any { it.first == VerificationStatus.FAILED } -> VerificationStatus.FAILED
            results.any { it.first == VerificationStatus.REQUIRES_APPROVAL } -> VerificationStatus.REQUIRES_APPROVAL
            results.any { it.first == VerificationStatus.INCONCLUSIVE } -> VerificationStatus.INCONCLUSIVE
            results.isNotEmpty() -> VerificationStatus.VERIFIED
            else -> VerificationStatus.INCONCLUSIVE
        }
        val reason = when (overall) {
            VerificationStatus.VERIFIED -> null
            VerificationStatus.FAILED -> "至少一项本地验证规则未满足：${results.filter { it.first == VerificationStatus.FAILED }.joinToString { it.second }}"
            VerificationStatus.INCONCLUSIVE -> "证据不足或存在未注册的验证规则"
            VerificationStatus.REQUIRES_APPROVAL -> "该步骤需要用户确认"
        }
        return VerificationResult(
            taskId = taskId,
            stepId = step.id,
            status = overall,
            ruleId = step.verificationRuleIds.joinToString(","),
            evidenceIds = evidence.filter { it.taskId == taskId && it.stepId == step.id }.map { it.id },
            reason = reason,
            createdAtMs = nowMs
        )
    }

    /**
     * Parse failure, a non-object, a missing key or a non-boolean all give null, which callers'
     * `== true` treats as failure.
     */
    private fun jsonBoolean(json: String, key: String): Boolean? = runCatching {
        JsonMini.parse(json).asObject()?.entries?.get(key)?.let { (it as? JsonValue.JBool)?.value }
    }.getOrNull()

    private fun hasValidOutputShape(output: String, schema: Map<String, TaskOutputField>): Boolean {
        if (output.isBlank()) return false
        // With an empty schema, any non-blank text passes, even if it is not JSON.
        if (schema.isEmpty()) return true
        val values = runCatching { JsonMini.parse(output).asObject()?.entries }.getOrNull() ?: return false
        return schema.all { (name, field) ->
            val value = values[name]
            // An absent field passes only when it is not required, and a present field must have
            // the declared JSON kind.
            if (value == null) !field.required else when (field.type) {
                TaskOutputType.STRING -> value is JsonValue.JString
                // This excludes infinities, and NaN also fails because the comparison is false.
                TaskOutputType.NUMBER -> value is JsonValue.JNumber && abs(value.value) <= Double.MAX_VALUE
                TaskOutputType.BOOLEAN -> value is JsonValue.JBool
                TaskOutputType.OBJECT -> value is JsonValue.JObject
                TaskOutputType.ARRAY -> value is JsonValue.JArray
            }
        }
    }
}
