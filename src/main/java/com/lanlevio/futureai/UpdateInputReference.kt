/*
 * Wraps a ChatViewModel in a function object that takes one string and forwards each call to
 * updateInput.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

private class UpdateInputReference(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateInput(value)
    }
}

internal fun updateInputReference(viewModel: ChatViewModel): (String) -> Unit {
    return UpdateInputReference(viewModel = viewModel)
}
