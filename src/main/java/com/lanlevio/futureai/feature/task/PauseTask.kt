/*
 * Pauses the aggregate's task through the engine, passing only its id and setting no message.
 */
package com.lanlevio.futureai.feature.task

import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskEngine

internal suspend fun pauseTask(engine: TaskEngine, aggregate: TaskAggregate) {
    engine.pause(aggregate.task.id)
}
