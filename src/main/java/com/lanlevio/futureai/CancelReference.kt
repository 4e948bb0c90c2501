/*
 * Wraps a ChatViewModel in a no-argument function object that forwards each call to its cancel
 * method.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

private class CancelReference(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}

internal fun cancelReference(viewModel: ChatViewModel): () -> Unit {
    return CancelReference(viewModel = viewModel)
}
