/*
 * Exposes the codec's q method as a String-to-String function value.
 */
package com.lanlevio.futureai.data.task

private class TaskCodecTextFunction(
    private val codec: TaskCodec,
) : (String) -> String {
    override fun invoke(text: String) = codec.q(text)
}
