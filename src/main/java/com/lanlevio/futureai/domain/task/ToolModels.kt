package com.lanlevio.futureai.domain.task

enum class ParameterType {
    STRING,
    NUMBER,
    BOOLEAN,
}

data class ToolParameter(
    val type: ParameterType,
    val required: Boolean = true,
)

enum class ToolPermission {
    NONE,
    LOCAL_READ,
    EXTERNAL_WRITE,
}

enum class TaskOutputType {
    STRING,
    NUMBER,
    BOOLEAN,
    OBJECT,
    ARRAY,
}

data class TaskOutputField(
    val type: TaskOutputType,
    val required: Boolean = true,
)

/**
 * What a tool declares about itself: its inputs, the permissions and safety flags the
 * [TaskPermissionChecker] reads, the verification rules a plan may ask of it and the shape of its
 * JSON output.
 */
data class ToolDefinition(
    val id: String,
    val name: String,
    val description: String,
    val parameters: Map<String, ToolParameter>,
    val capabilityTags: Set<String>,
    val permissions: Set<ToolPermission>,
    val hasSideEffects: Boolean,
    val requiresApproval: Boolean,
    val idempotent: Boolean,
    /** Upper bound for one call; the engine also applies the policy's step timeout. */
    val timeoutMillis: Long,
    /** Calls allowed per step; 0 means no stated limit. */
    val maxCalls: Int,
    val verificationRuleIds: List<String>,
    val outputSchema: Map<String, TaskOutputField>,
)

data class NewEvidence(
    val ruleId: String,
    val source: String,
    val summary: String,
)

data class ToolExecutionResult(
    val output: String,
    val summary: String,
    val evidence: List<NewEvidence>,
    /** The tool's own statement that the action's business condition held. */
    val confirmedSuccess: Boolean,
)

data class ToolProgressUpdate(
    val message: String,
    val current: Int,
    val total: Int,
)

/** Handed to a tool while it runs, so it can report progress for its step. */
interface ToolExecutionContext {
    val taskId: String
    val stepId: String
    fun reportProgress(update: ToolProgressUpdate)
}

interface TaskToolRegistry {
    fun all(): List<ToolDefinition>
    fun get(id: String): TaskTool?
}

/** Persistent store of task aggregates. */
interface TaskRepository {
    /** All stored tasks, newest first. */
    suspend fun load(): List<TaskAggregate>

    /** Inserts or replaces the task with the same id. */
    suspend fun save(aggregate: TaskAggregate)

    suspend fun delete(taskId: String)

    /** Removes SUCCEEDED, FAILED and CANCELLED tasks and returns how many were removed. */
    suspend fun clearFinished(): Int
}

/** 规划来源：把目标和工具目录交给模型，取回规划 JSON 文本及用量。 */
interface TaskPlanSource {
    suspend fun requestPlan(
        taskId: String,
        goal: String,
        tools: List<ToolDefinition>,
        maxSteps: Int,
    ): TaskPlanResponse
}

data class TaskPlanResponse(
    val json: String,
    val usage: TaskPlannerUsage,
)

data class TaskPlannerUsage(
    val model: String,
    val profileId: String?,
    val promptTokens: Int?,
    val completionTokens: Int?,
    val durationMs: Long?,
    val estimatedCostUsd: Double?,
)

data class TaskPlanStep(
    val id: String,
    val title: String,
    val description: String,
    val dependsOn: List<String>,
    val executorId: String,
    val input: Map<String, String>,
    val verificationRuleIds: List<String>,
)

data class TaskPlanDraft(
    val title: String,
    val steps: List<TaskPlanStep>,
)

sealed class PlanValidation {
    data class Valid(val order: List<String>) : PlanValidation()
    data class Invalid(val reason: String) : PlanValidation()
}

/** 手机操作结果：一行摘要加一行细节。 */
data class PhoneActionResult(
    val summary: String,
    val detail: String,
)

data class PhoneDeviceStatus(
    val device: String,
    val androidVersion: String,
    val batteryPercent: Int?,
    val charging: Boolean,
    val network: String,
    val mediaVolumePercent: Int,
    val locale: String,
)
