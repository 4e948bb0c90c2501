/*
 * Wraps TaskCodec.invocation as a function value that turns a ToolInvocation into its string form.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.domain.task.ToolInvocation

private class TaskCodecInvocationFunction(
    private val codec: TaskCodec,
) : (ToolInvocation) -> String {
    override fun invoke(invocation: ToolInvocation) = codec.invocation(invocation)
}
