/*
 * Retries one step of a task through the engine, addressed by the aggregate's task id and the
 * step's own id, and shows the blocked-retry text when the engine returns false.
 */
package com.lanlevio.futureai.feature.task

import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.domain.task.TaskStep

internal suspend fun retryStep(
    engine: TaskEngine,
    aggregate: TaskAggregate,
    step: TaskStep,
    policy: TaskEnginePolicy,
    setMessage: (String?) -> Unit,
    retryBlockedMessage: String,
) {
    if (!engine.retryStep(aggregate.task.id, step.id, policy)) setMessage(retryBlockedMessage)
}
