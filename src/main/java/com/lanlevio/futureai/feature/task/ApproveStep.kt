/*
 * Asks the task engine to approve one step of a task under the given policy, and shows the
 * supplied failure text when the engine returns false.
 */
package com.lanlevio.futureai.feature.task

import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy

internal suspend fun approveStep(
    engine: TaskEngine,
    id: String,
    stepId: String,
    policy: TaskEnginePolicy,
    setMessage: (String?) -> Unit,
    approvalFailedMessage: String,
) {
    if (!engine.approveStep(id, stepId, policy)) setMessage(approvalFailedMessage)
}
