/*
 * Requests focus on the given requester only when ready is true.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.ui.focus.FocusRequester

private suspend fun focusIfReady(
    ready: Boolean,
    focus: FocusRequester,
) {
    if (ready) {
        focus.requestFocus()
    }
}
