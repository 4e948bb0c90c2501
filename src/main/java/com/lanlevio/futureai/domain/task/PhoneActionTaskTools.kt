/*
 * Builds the shared ToolDefinition for phone tools, so every phone tool gets the same 15-second
 * timeout, the same three verification rules and a success/summary output schema.
 */
package com.lanlevio.futureai.domain.task

internal fun phoneTool(
    id: String,
    name: String,
    purpose: String,
    parameters: Map<String, ToolParameter>,
    sideEffect: Boolean,
): ToolDefinition = ToolDefinition(
    id = id,
    name = name,
    description = purpose,
    parameters = parameters,
    capabilityTags = setOf("android-phone", "local", if (sideEffect) "user-confirmation-required" else "read-only"),
    permissions = setOf(if (sideEffect) ToolPermission.EXTERNAL_WRITE else ToolPermission.LOCAL_READ),
    hasSideEffects = sideEffect,
    requiresApproval = sideEffect,
    idempotent = !sideEffect,
    timeoutMillis = 15_000L,
    0,
    verificationRuleIds = listOf("structure.non-empty-output", "status.confirmed-success", "evidence.current-step"),
    outputSchema = mapOf(
        "success" to TaskOutputField(TaskOutputType.BOOLEAN),
        "summary" to TaskOutputField(TaskOutputType.STRING),
    ),
)
