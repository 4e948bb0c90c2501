/*
 * Wraps a ChatViewModel in a no-argument function object, and each call to it forwards to
 * dismissNotice on that view model.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

private class DismissNoticeReference(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissNotice()
    }
}

internal fun dismissNoticeReference(viewModel: ChatViewModel): () -> Unit {
    return DismissNoticeReference(viewModel = viewModel)
}
