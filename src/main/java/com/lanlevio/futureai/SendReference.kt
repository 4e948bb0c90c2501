/*
 * Wraps a ChatViewModel in a no-argument function object that forwards each call to send.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

private class SendReference(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.send()
    }
}

internal fun sendReference(viewModel: ChatViewModel): () -> Unit {
    return SendReference(viewModel = viewModel)
}
