/*
 * Parses JSON with JsonMini and checks that each comma-separated required key exists on the parsed
 * top-level object. It reports a valid flag and the missing keys as JSON output. A parse failure
 * is caught and reported as invalid. Only an absent json parameter throws.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonMini

class JsonValidationTaskTool : TaskTool {
    override val definition = ToolDefinition(
        id = TaskToolIds.JSON_VALIDATE,
        name = "JSON 结构校验",
        description = "解析 JSON 并检查声明的必需键",
        parameters = mapOf("json" to ToolParameter(ParameterType.STRING), "requiredKeys" to ToolParameter(ParameterType.STRING, required = false)),
        capabilityTags = setOf("deterministic", "structured-validation", "local-read"),
        permissions = setOf(ToolPermission.LOCAL_READ),
        false,
        false,
        true,
        3000L,
        0,
        listOf("structure.non-empty-output", "status.confirmed-success", "business.json-valid", "evidence.current-step"),
        mapOf("valid" to TaskOutputField(TaskOutputType.BOOLEAN), "missingKeys" to TaskOutputField(TaskOutputType.ARRAY))
    )

    override suspend fun execute(input: Map<String, String>, context: ToolExecutionContext): ToolExecutionResult {
        val source = input["json"] ?: error("缺少 json")
        val parsed = runCatching { JsonMini.parse(source) }.getOrNull()
        // For example, "a, b,,c" becomes a, b and c. Blank entries are dropped, and an absent
        // parameter yields no required keys.
        val required = input["requiredKeys"].orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }
        // This is null when parsing failed or when asObject gives no object.
        val entries = parsed?.asObject()?.entries
        // Without an object, every required key counts as missing.
        val missing = required.filter { !(entries ?: emptyMap()).containsKey(it) }
        // When there is no object, the input is valid only if no keys were required. So a parsed
        // non-object passes with an empty requiredKeys but fails once any key is requested.
        val valid = parsed != null && (entries != null || required.isEmpty()) && missing.isEmpty()
        // Missing keys are escaped through JsonMini.quote before they are joined into the array.
        // confirmedSuccess mirrors the valid flag.
        return ToolExecutionResult(
            """{"valid":$valid,"missingKeys":[${missing.joinToString(",") { JsonMini.quote(it) }}]}""",
            if (valid) "JSON 解析成功，必需字段齐全" else "JSON 无效或缺少必需字段",
            listOf(
                NewEvidence("business.json-valid", definition.id, "JSON 解析状态及必需字段检查结果"),
                NewEvidence("evidence.current-step", definition.id, "证据由当前任务步骤的本地 JSON 校验器生成")
            ),
            confirmedSuccess = valid
        )
    }
}
