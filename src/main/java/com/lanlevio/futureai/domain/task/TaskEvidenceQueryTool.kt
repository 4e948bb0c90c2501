/*
 * Answers a read-only lookup of one stored task. It loads every task aggregate from the repository
 * and takes the first whose task id matches. It then reports the task's status, how many steps it
 * has and how many of them are verified, as a small JSON object that matches the declared output
 * schema. A readable summary and one "evidence.current-step" evidence record come back with it.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonMini

class TaskEvidenceQueryTool(
    private val repository: TaskRepository
) : TaskTool {
    /**
     * taskId is the only required parameter, and each plan step may call this tool at most once;
     * the three verification rule ids here are the only ones a plan step using this tool may
     * declare.
     */
    override val definition = ToolDefinition(
        id = TaskToolIds.TASK_QUERY,
        name = "任务与证据查询",
        description = "只读查询本地任务状态和验证证据摘要",
        parameters = mapOf("taskId" to ToolParameter(ParameterType.STRING), "stepId" to ToolParameter(ParameterType.STRING, required = false)),
        capabilityTags = setOf("deterministic", "local-read", "evidence-query"),
        permissions = setOf(ToolPermission.LOCAL_READ),
        hasSideEffects = false,
        requiresApproval = false,
        idempotent = true,
        timeoutMillis = 5_000,
        maxCalls = 1,
        verificationRuleIds = listOf("structure.non-empty-output", "status.confirmed-success", "evidence.current-step"),
        outputSchema = mapOf(
            "found" to TaskOutputField(TaskOutputType.BOOLEAN),
            "status" to TaskOutputField(TaskOutputType.STRING),
            "steps" to TaskOutputField(TaskOutputType.NUMBER),
            "verified" to TaskOutputField(TaskOutputType.NUMBER)
        )
    )

    override suspend fun execute(input: Map<String, String>, context: ToolExecutionContext): ToolExecutionResult {
        // A missing taskId throws an IllegalStateException instead of producing a found=false
        // result.
        val taskId = checkNotNull(input["taskId"]) { "缺少 taskId" }
        val stepId = input["stepId"]
        val aggregate = repository.load().firstOrNull { it.task.id == taskId }
        // Without a stepId every step of the task is reported
        val steps = aggregate?.steps.orEmpty().filter { stepId == null || it.id == stepId }
        // Example: a task with 3 steps, 2 of them VERIFIED, and no stepId gives
        // {"found":true,"status":"<name>","steps":3,"verified":2}; an unknown task gives found
        // false, status "" and both counts 0.
        val output = buildString { append("{\"found\":").append(aggregate != null).append(",\"status\":").append(JsonMini.quote(aggregate?.task?.status?.name.orEmpty())).append(",\"steps\":").append(steps.size).append(",\"verified\":").append(steps.count { it.verification?.status == VerificationStatus.VERIFIED }).append("}") }
        // The evidence entry is attached whether or not the task was found.
        return ToolExecutionResult(output, aggregate?.let { "查询到任务状态 ${it.task.status} 及 ${steps.size} 个步骤" } ?: "本地不存在该任务", listOf(NewEvidence("evidence.current-step", definition.id, "从任务存储读取状态和验证摘要")), true)
    }
}
