/*
 * Wraps a ChatViewModel in a function object that takes an Int index, and each call passes that
 * index to regenerate.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

private class RegenerateReference(
    private val viewModel: ChatViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.regenerate(index)
    }
}

internal fun regenerateReference(viewModel: ChatViewModel): (Int) -> Unit {
    return RegenerateReference(viewModel = viewModel)
}
