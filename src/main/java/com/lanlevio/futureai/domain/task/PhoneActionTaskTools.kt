package com.lanlevio.futureai.domain.task

/**
 * sideEffect sets every safety flag together: side-effecting tools need user confirmation and
 * EXTERNAL_WRITE, may show UI or launch apps, and are never retried.
 */
internal fun phoneTool(
    id: String,
    name: String,
    purpose: String,
    parameters: Map<String, ToolParameter>,
    sideEffect: Boolean,
): ToolDefinition = ToolDefinition(
    id = id,
    name = name,
    purpose = purpose,
    parameters = parameters,
    capabilityTags = setOf("android-phone", "local", if (sideEffect) "user-confirmation-required" else "read-only"),
    requiredPermissions = setOf(if (sideEffect) ToolPermission.EXTERNAL_WRITE else ToolPermission.LOCAL_READ),
    mayPresentUi = sideEffect,
    mayLaunchExternalApp = sideEffect,
    retrySafe = !sideEffect,
    timeoutMs = 15_000L,
    0,
    acceptanceCriteria = listOf("structure.non-empty-output", "status.confirmed-success", "evidence.current-step"),
    outputFields = mapOf(
        "success" to TaskOutputField(TaskOutputType.BOOLEAN),
        "summary" to TaskOutputField(TaskOutputType.STRING),
    ),
)
