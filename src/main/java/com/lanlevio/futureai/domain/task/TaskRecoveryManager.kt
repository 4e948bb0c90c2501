/*
 * Rebuilds a consistent task state after a process restart by looking in a persisted TaskAggregate
 * for a step left mid-flight. reconcile takes the first RUNNING or VERIFYING step. With no such
 * step, it settles the task by the task's own status. With a VERIFYING step whose last invocation
 * succeeded, it reruns verification on the stored output; otherwise it asks the tool to inspect
 * its last STARTED invocation. Every settled outcome returns a new aggregate copy passed through
 * audit.append with a RECOVERY_CHECKED event, and nothing is re-executed here.
 */
package com.lanlevio.futureai.domain.task

import kotlinx.coroutines.CancellationException

/**
 * tools resolves executors by each step's executorId, and clock supplies every timestamp written
 * into results and checkpoints.
 */
class TaskRecoveryManager(
    private val tools: TaskToolRegistry,
    private val audit: TaskAuditLogger,
    private val clock: TaskClock = SystemTaskClock,
) {
    suspend fun reconcile(aggregate: TaskAggregate): TaskAggregate {
        // Only the first active step is reconciled; if several are RUNNING or VERIFYING, the later
        // ones keep their status.
        val interrupted = aggregate.steps.firstOrNull {
            it.status == TaskStepStatus.RUNNING || it.status == TaskStepStatus.VERIFYING
        } ?: return when (aggregate.task.status) {
            // The task claims to be active but no step is, so only the task is paused and no step
            // is touched.
            TaskStatus.RUNNING, TaskStatus.VERIFYING -> setPaused(aggregate, "进程恢复时没有可确认的活动步骤")
            // No plan step ran yet, so the task fails as INCONCLUSIVE with a fresh completion time
            // rather than being resumed.
            TaskStatus.PLANNING -> aggregate.copy(
                task = aggregate.task.copy(
                    status = TaskStatus.FAILED,
                    result = TaskResult(
                        conclusion = TaskConclusion.INCONCLUSIVE,
                        summary = "进程在计划生成期间中断；请重新创建任务",
                        completedAtMs = clock.nowMs(),
                    ),
                ),
            ).let {
                audit.append(it, TaskEventType.RECOVERY_CHECKED, "规划阶段中断；未执行任何计划步骤")
            }
            else -> aggregate
        }
        // Rerunning verification needs the persisted step result; the null check lets
        // interrupted.result be used below without further checks.
        if (interrupted.status == TaskStepStatus.VERIFYING && interrupted.result != null) {
            val tool = tools.get(interrupted.executorId)
            val definition = tool?.definition
            // Only the latest invocation for this step counts. If the tool is no longer registered
            // or that invocation did not succeed, control falls through to the inspection path.
            val invocation = aggregate.invocations.lastOrNull { it.stepId == interrupted.id }
            if (definition != null && invocation?.status == ToolInvocationStatus.SUCCEEDED) {
                // Only evidence referenced by the step result is reused, rebuilt as NewEvidence so
                // the execution result matches what the tool reported.
                val evidence = aggregate.evidence.filter { it.id in interrupted.result.evidenceReferences }
                val reconstructed = ToolExecutionResult(
                    output = interrupted.result.output,
                    summary = interrupted.result.summary,
                    evidence = evidence.map {
                        NewEvidence(it.ruleId, it.source, it.summary)
                    },
                    confirmedSuccess = interrupted.result.confirmedSuccess,
                )
                val verification = VerificationEngine().verify(
                    taskId = aggregate.task.id,
                    step = interrupted,
                    tool = definition,
                    execution = reconstructed,
                    evidence = evidence,
                    approved = interrupted.approvalGranted,
                    nowMs = clock.nowMs(),
                )
                // VERIFIED marks the step SUCCEEDED but leaves the task only PAUSED, so later
                // steps wait for the user. REQUIRES_APPROVAL puts both the step and the task into
                // waiting for approval, and FAILED or INCONCLUSIVE fails both.
                val stepStatus = when (verification.status) {
                    VerificationStatus.VERIFIED -> TaskStepStatus.SUCCEEDED
                    VerificationStatus.REQUIRES_APPROVAL -> TaskStepStatus.WAITING_FOR_APPROVAL
                    VerificationStatus.FAILED, VerificationStatus.INCONCLUSIVE -> TaskStepStatus.FAILED
                }
                val taskStatus = when (verification.status) {
                    VerificationStatus.VERIFIED -> TaskStatus.PAUSED
                    VerificationStatus.REQUIRES_APPROVAL -> TaskStatus.WAITING_FOR_APPROVAL
                    VerificationStatus.FAILED, VerificationStatus.INCONCLUSIVE -> TaskStatus.FAILED
                }
                // A task result is written only on failure, with an INCONCLUSIVE conclusion when
                // verification was inconclusive and FAILED otherwise. Other outcomes keep the
                // existing task result.
                val recovered = aggregate.copy(
                    task = aggregate.task.copy(
                        status = taskStatus,
                        result = if (taskStatus == TaskStatus.FAILED) TaskResult(
                            conclusion = if (verification.status == VerificationStatus.INCONCLUSIVE) TaskConclusion.INCONCLUSIVE else TaskConclusion.FAILED,
                            summary = verification.reason ?: "恢复后验证未通过",
                            completedAtMs = clock.nowMs(),
                        ) else aggregate.task.result,
                    ),
                    steps = aggregate.steps.map {
                        if (it.id == interrupted.id) it.copy(status = stepStatus, verification = verification) else it
                    },
                )
                return audit.append(recovered, TaskEventType.RECOVERY_CHECKED, "使用持久化工具输出重新运行验证：${verification.status}", interrupted.id)
            }
        }
        // A step with no STARTED invocation, or an unregistered tool, yields UNKNOWN inspection
        // and so is never reset to READY by its tool's flags alone.
        val started = aggregate.invocations.lastOrNull {
            it.stepId == interrupted.id && it.status == ToolInvocationStatus.STARTED
        }
        val tool = tools.get(interrupted.executorId)
        val inspection = if (started == null || tool == null) {
            InvocationInspection.UNKNOWN
        } else {
            // A failing inspection is treated as an unknown outcome; a cancellation still ends recovery.
            runCatching { tool.inspect(started) }.getOrElse { if (it is CancellationException) throw it else InvocationInspection.UNKNOWN }
        }
        return when {
            // The executor reports the work done but no complete result was persisted, so the step
            // becomes UNKNOWN rather than SUCCEEDED.
            inspection == InvocationInspection.SUCCEEDED -> markUnknown(
                aggregate,
                interrupted,
                "执行器报告已执行，但缺少可验证的完整结果",
            )
            inspection == InvocationInspection.FAILED -> markFailed(aggregate, interrupted, "恢复检查确认执行失败")
            // Reached only when the inspection is UNKNOWN. The step is reset only if the tool is
            // both free of side effects and idempotent.
            tool != null && !tool.definition.hasSideEffects && tool.definition.idempotent -> {
                // The error code is cleared so the reset step starts without the interrupted run's
                // error.
                val readyStep = interrupted.copy(status = TaskStepStatus.READY, errorCode = null)
                val withReadyStep = aggregate.copy(
                    task = aggregate.task.copy(status = TaskStatus.PAUSED),
                    steps = aggregate.steps.map { if (it.id == readyStep.id) readyStep else it },
                    invocations = aggregate.invocations.map {
                        // The interrupted STARTED invocation is marked UNKNOWN with
                        // ProcessInterrupted; all other invocations are copied unchanged.
                        if (it.id == started?.id) {
                            it.copy(status = ToolInvocationStatus.UNKNOWN, errorCode = "ProcessInterrupted")
                        } else {
                            it
                        }
                    },
                )
                audit.append(withReadyStep, TaskEventType.RECOVERY_CHECKED, "已查询执行器结果；工具确认无副作用且幂等，等待用户继续后才可重试", interrupted.id)
            }
            else -> markUnknown(aggregate, interrupted, "执行结果不确定；为防止重复副作用已暂停，不会自动重试")
        }
    }

    /**
     * Changes only the task status and logs the message without a step id.
     */
    private fun setPaused(aggregate: TaskAggregate, message: String): TaskAggregate =
        audit.append(
            aggregate.copy(task = aggregate.task.copy(status = TaskStatus.PAUSED)),
            TaskEventType.RECOVERY_CHECKED,
            message,
        )

    /**
     * Pauses the task, marks the step UNKNOWN and adds a checkpoint that resumes at that step. For
     * steps A SUCCEEDED, B RUNNING and C PENDING with B interrupted, the checkpoint has
     * resumeStepId B and stableStepIds [A].
     */
    private fun markUnknown(aggregate: TaskAggregate, step: TaskStep, message: String): TaskAggregate {
        val task = aggregate.task.copy(status = TaskStatus.PAUSED)
        val updated = aggregate.copy(
            task = task,
            steps = aggregate.steps.map {
                if (it.id == step.id) it.copy(status = TaskStepStatus.UNKNOWN, errorCode = "OutcomeUnknown") else it
            },
            checkpoints = aggregate.checkpoints + TaskCheckpoint(
                taskId = aggregate.task.id,
                resumeStepId = step.id,
                stableStepIds = aggregate.steps.filter { it.status == TaskStepStatus.SUCCEEDED }.map { it.id },
                reason = "恢复检查：执行结果不确定",
                createdAtMs = clock.nowMs(),
            ),
        )
        return audit.append(updated, TaskEventType.RECOVERY_CHECKED, message, step.id)
    }

    /**
     * Ends the task as FAILED, using the audit message as the result summary; unlike markUnknown,
     * no checkpoint is added.
     */
    private fun markFailed(aggregate: TaskAggregate, step: TaskStep, message: String): TaskAggregate =
        audit.append(
            aggregate.copy(
                task = aggregate.task.copy(
                    status = TaskStatus.FAILED,
                    result = TaskResult(TaskConclusion.FAILED, message, clock.nowMs()),
                ),
                steps = aggregate.steps.map {
                    if (it.id == step.id) it.copy(status = TaskStepStatus.FAILED, errorCode = "RecoveredFailure") else it
                },
            ),
            TaskEventType.RECOVERY_CHECKED,
            message,
            step.id,
        )
}
