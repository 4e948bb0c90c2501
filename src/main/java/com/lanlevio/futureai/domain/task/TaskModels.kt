package com.lanlevio.futureai.domain.task

/** 任务生命周期状态；合法迁移由 [TaskStateMachine] 约束。 */
enum class TaskStatus {
    CREATED,
    PLANNING,
    READY,
    RUNNING,
    WAITING_FOR_APPROVAL,
    VERIFYING,
    PAUSED,
    FAILED,
    SUCCEEDED,
    CANCELLED,
}

/** 单个计划步骤的状态；UNKNOWN 表示执行结果无法确认（可能已产生副作用）。 */
enum class TaskStepStatus {
    PLANNED,
    READY,
    RUNNING,
    WAITING_FOR_APPROVAL,
    VERIFYING,
    FAILED,
    UNKNOWN,
    SUCCEEDED,
    CANCELLED,
}

/** 任务结束时的结论；只有全部步骤通过本地验证才是 VERIFIED_SUCCESS。 */
enum class TaskConclusion {
    VERIFIED_SUCCESS,
    FAILED,
    INCONCLUSIVE,
}

data class TaskResult(
    val conclusion: TaskConclusion,
    val summary: String,
    val completedAtMs: Long,
)

/**
 * 任务头信息：目标、状态以及规划模型的用量（用于声誉与费用统计）。
 */
data class Task(
    val id: String,
    val goal: String,
    val createdAtMs: Long,
    val status: TaskStatus,
    val plannerModel: String?,
    val plannerProfileId: String?,
    val planVersion: String,
    val promptTokens: Int?,
    val completionTokens: Int?,
    val plannerDurationMs: Long?,
    val estimatedCostUsd: Double?,
    val result: TaskResult? = null,
)

/** The stored outcome of one tool run: the raw output and the ids of the evidence it produced. */
data class TaskStepResult(
    val output: String,
    val summary: String,
    val evidenceReferences: List<String>,
    val confirmedSuccess: Boolean,
)

data class TaskStep(
    val id: String,
    val taskId: String,
    val title: String,
    val description: String,
    val dependencies: List<String>,
    val input: Map<String, String>,
    val executorId: String,
    val verificationRuleIds: List<String>,
    val idempotencyKey: String,
    val status: TaskStepStatus = TaskStepStatus.PLANNED,
    val result: TaskStepResult? = null,
    val verification: VerificationResult? = null,
    /** Approval for this step only; a retry asks again. */
    val approvalGranted: Boolean = false,
    val errorCode: String? = null,
)

enum class TaskEventType {
    PLAN_ACCEPTED,
    PLAN_REJECTED,
    TASK_STARTED,
    STEP_STARTED,
    STEP_SUCCEEDED,
    STEP_FAILED,
    STEP_UNKNOWN,
    APPROVAL_REQUESTED,
    APPROVAL_GRANTED,
    STEP_RETRIED,
    TASK_PAUSED,
    TASK_RESUMED,
    TASK_CANCELLED,
    TASK_FINISHED,
    RECOVERY_CHECKED,
}

/** 审计事件；sequence 在单个任务内单调递增。 */
data class TaskEvent(
    val sequence: Long,
    val taskId: String,
    val stepId: String? = null,
    val type: TaskEventType,
    val summary: String,
    val occurredAtMs: Long,
)

/** A stable point to resume from: the steps already verified and the next one to run. */
data class TaskCheckpoint(
    val taskId: String,
    val resumeStepId: String?,
    val stableStepIds: List<String>,
    val reason: String,
    val createdAtMs: Long,
)

enum class ToolInvocationStatus {
    STARTED,
    SUCCEEDED,
    FAILED,
    UNKNOWN,
    CANCELLED,
}

/** What a tool reports when asked after a restart whether an interrupted call took effect. */
enum class InvocationInspection {
    UNKNOWN,
    SUCCEEDED,
    FAILED,
}

/** One call of a tool for a step; written as STARTED before the tool runs. */
data class ToolInvocation(
    val id: String,
    val taskId: String,
    val stepId: String,
    val toolId: String,
    val status: ToolInvocationStatus,
    val idempotencyKey: String,
    val startedAtMs: Long,
    val finishedAtMs: Long? = null,
    val errorCode: String? = null,
)

data class EvidenceReference(
    val id: String,
    val taskId: String,
    val stepId: String,
    val ruleId: String,
    val source: String,
    val summary: String,
    val createdAtMs: Long,
)

data class TaskAggregate(
    val task: Task,
    val steps: List<TaskStep>,
    val events: List<TaskEvent>,
    val checkpoints: List<TaskCheckpoint>,
    val invocations: List<ToolInvocation> = emptyList(),
    val evidence: List<EvidenceReference> = emptyList(),
)

enum class VerificationStatus {
    VERIFIED,
    FAILED,
    INCONCLUSIVE,
    REQUIRES_APPROVAL,
}

data class VerificationResult(
    val taskId: String,
    val stepId: String,
    val status: VerificationStatus,
    val ruleId: String,
    val evidenceIds: List<String>,
    val reason: String?,
    val createdAtMs: Long,
)

data class PermissionDecision(
    val allowed: Boolean,
    val requiresApproval: Boolean,
    val reason: String,
)

object SystemTaskClock : TaskClock {
    override fun nowMs(): Long = System.currentTimeMillis()
}

/** 任务引擎设置（由 AppPreferences.toTaskEnginePolicy 生成）。 */
data class TaskEnginePolicy(
    val enabled: Boolean,
    val authorizationPolicy: TaskAuthorizationPolicy,
    val maxSteps: Int,
    val maxRetries: Int,
    val stepTimeoutMillis: Long,
    val totalTimeoutMillis: Long,
    val reviewPlanBeforeExecution: Boolean,
    val retainHistory: Boolean,
)

sealed class TaskPlanResult {
    data class Ready(val aggregate: TaskAggregate) : TaskPlanResult()
    data class Rejected(val aggregate: TaskAggregate, val reason: String) : TaskPlanResult()
    data object Disabled : TaskPlanResult()
}

/** Progress of the step that is running now, for the on-screen ticker and the notification. */
data class TaskStepProgress(
    val taskId: String,
    val stepId: String,
    val toolId: String,
    val stepTitle: String,
    val message: String,
    val stepIndex: Int,
    val totalSteps: Int,
)
