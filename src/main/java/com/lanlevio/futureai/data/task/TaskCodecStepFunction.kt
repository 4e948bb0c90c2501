/*
 * Wraps TaskCodec.step as a function value that turns a TaskStep into a string.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.domain.task.TaskStep

private class TaskCodecStepFunction(
    private val codec: TaskCodec,
) : (TaskStep) -> String {
    override fun invoke(step: TaskStep) = codec.step(step)
}
