/*
 * Plans a task from the trimmed goal, then selects the resulting task and either leaves it for
 * review or starts it at once, depending on the policy.
 */
package com.lanlevio.futureai.feature.task

import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.domain.task.TaskPlanResult

internal suspend fun planTask(
    goal: String,
    setGoal: (String) -> Unit,
    policy: TaskEnginePolicy,
    onPlan: suspend (goal: String, policy: TaskEnginePolicy) -> TaskPlanResult,
    setSelectedId: (String) -> Unit,
    setMessage: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
    engine: TaskEngine,
    taskPlanningFailedMessage: String,
    planReadyMessage: String,
    taskModeDisabledMessage: String,
) {
    setBusy(true)
    setMessage(null)
    // Any exception thrown by onPlan is caught, and its message is shown, or the fallback
    // planning-failed text when the message is null.
    runCatching { onPlan(goal.trim(), policy) }
        .onSuccess { result ->
        when (result) {
            is TaskPlanResult.Ready -> {
                setSelectedId(result.aggregate.task.id)
                setGoal("")
                // With review enabled, the task waits and the plan-ready message is shown;
                // otherwise execution starts immediately and no message is set.
                if (policy.reviewPlanBeforeExecution) setMessage(planReadyMessage) else engine.start(result.aggregate.task.id, policy)
            }
            is TaskPlanResult.Rejected -> {
                setSelectedId(result.aggregate.task.id)
                setMessage(result.reason)
            }
            TaskPlanResult.Disabled -> setMessage(taskModeDisabledMessage)
        }
    }.onFailure { setMessage(it.message ?: taskPlanningFailedMessage) }
    setBusy(false)
}
