/*
 * Records a finished task's outcome against its planner model's reputation. onTaskFinished skips
 * tasks with no result conclusion or no planner model. It classifies the goal text into a
 * ModelTask by keyword and derives a success flag and a failure category. It then writes one
 * record to the reputation store, tagged with source TASK.
 */
package com.lanlevio.futureai.data.reputation

import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskConclusion
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.domain.task.VerificationStatus

/**
 * 将结构化任务终态写回模型声誉。
 */
class TaskReputationBridge(
    private val reputationStore: ReputationStore,
) {
    suspend fun onTaskFinished(
        aggregate: TaskAggregate,
        costUsd: Double?,
    ) {
        // If either value is missing, the method returns without recording, so such tasks leave
        // reputation unchanged.
        val conclusion = aggregate.task.result?.conclusion ?: return
        val plannerModel = aggregate.task.plannerModel ?: return
        val taskClass = classify(aggregate.task.goal)
        val verified = conclusion == TaskConclusion.VERIFIED_SUCCESS
        val verificationFailed =
            aggregate.steps.any { it.verification?.status == VerificationStatus.FAILED }
        // The cases are checked in order, and only VERIFIED_SUCCESS counts as success.
        // Cancellation outranks a failed verification step, which outranks INCONCLUSIVE. For
        // example, a cancelled task with a failed step is recorded as "cancelled".
        val failureClass =
            when {
                verified -> null
                aggregate.task.status == TaskStatus.CANCELLED -> "cancelled"
                verificationFailed -> "verification_failed"
                aggregate.task.result?.conclusion == TaskConclusion.INCONCLUSIVE ->
                    "inconclusive"
                else -> "planning_or_execution_failed"
            }
        // A missing planner duration is recorded as 0 ms latency.
        reputationStore.record(
            modelKey = plannerModel,
            category = taskClass,
            success = verified,
            failureType = failureClass,
            latencyMs = aggregate.task.plannerDurationMs ?: 0L,
            costUsd = costUsd,
            reason = "任务结论：$conclusion",
            source = "TASK",
        )
    }

    private fun classify(goal: String): ModelTask =
        when {
            // The first matching pattern wins, so a goal containing both "code" and "分析" is
            // CODING. Matching is case-insensitive and substring-based, so "rapid" matches "api".
            Regex("""代码|函数|编程|code|bug|api""", RegexOption.IGNORE_CASE).containsMatchIn(goal) ->
                ModelTask.CODING
            Regex("""推理|为什么|分析原因|derive""", RegexOption.IGNORE_CASE).containsMatchIn(goal) ->
                ModelTask.REASONING
            Regex("""长文|总结全文|summarize""", RegexOption.IGNORE_CASE).containsMatchIn(goal) ->
                ModelTask.LONG_CONTEXT
            Regex("""分析|对比|评估""", RegexOption.IGNORE_CASE).containsMatchIn(goal) ->
                ModelTask.ANALYSIS
            else -> ModelTask.GENERAL
        }
}
