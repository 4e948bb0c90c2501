/*
 * Wraps TaskCodec.event as a function value that turns a TaskEvent into a string.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.domain.task.TaskEvent

private class TaskCodecEventFunction(
    private val codec: TaskCodec,
) : (TaskEvent) -> String {
    override fun invoke(event: TaskEvent) = codec.event(event)
}
