/*
 * Wraps a ChatViewModel in a function object that takes an Int index and forwards each call to
 * retry.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

private class RetryReference(
    private val viewModel: ChatViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.retry(index)
    }
}

internal fun retryReference(viewModel: ChatViewModel): (Int) -> Unit {
    return RetryReference(viewModel = viewModel)
}
