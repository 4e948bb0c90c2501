/*
 * Wraps TaskCodec.checkpoint as a function value that turns a TaskCheckpoint into its string form.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.domain.task.TaskCheckpoint

private class TaskCodecCheckpointFunction(
    private val codec: TaskCodec,
) : (TaskCheckpoint) -> String {
    override fun invoke(checkpoint: TaskCheckpoint) = codec.checkpoint(checkpoint)
}
