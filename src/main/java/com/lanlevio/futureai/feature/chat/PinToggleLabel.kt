/*
 * Shows a pin menu label whose wording follows the session's pinned flag, and passes both a zh and
 * an en string to appText.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lanlevio.futureai.domain.model.ChatSession
import com.lanlevio.futureai.ui.theme.appText

internal class PinToggleLabel(
    private val session: ChatSession,
) {
    @Composable
    operator fun invoke() {
        val zh: String
        val en: String
        // Pinned sessions get the unpin wording and others the pin wording, and each branch
        // assigns both vals exactly once.
        if (session.isPinned) {
            zh = "\u53d6\u6d88\u7f6e\u9876"
            en = "Unpin"
        } else {
            zh = "\u7f6e\u9876\u5bf9\u8bdd"
            en = "Pin chat"
        }

        Text(appText(zh, en))
    }
}
