/*
 * Resumes the aggregate's task through the engine under the given policy, and shows the
 * uncertain-resume text when the engine returns false.
 */
package com.lanlevio.futureai.feature.task

import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy

internal suspend fun resumeTask(
    engine: TaskEngine,
    aggregate: TaskAggregate,
    policy: TaskEnginePolicy,
    setMessage: (String?) -> Unit,
    uncertainResumeMessage: String,
) {
    if (!engine.resume(aggregate.task.id, policy)) setMessage(uncertainResumeMessage)
}
