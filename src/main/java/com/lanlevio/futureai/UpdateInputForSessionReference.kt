/*
 * Wraps a ChatViewModel in a two-string function object that passes a session id and then the new
 * input value to updateInputForSession.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

private class UpdateInputForSessionReference(
    private val viewModel: ChatViewModel,
) : (String, String) -> Unit {
    override fun invoke(sessionId: String, value: String) {
        viewModel.updateInputForSession(sessionId, value)
    }
}

internal fun updateInputForSessionReference(viewModel: ChatViewModel): (String, String) -> Unit {
    return UpdateInputForSessionReference(viewModel = viewModel)
}
