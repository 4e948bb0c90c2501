/*
 * Turns key-down events with Ctrl or Meta held into consumed shortcuts. On Ctrl+F or Meta+F it
 * opens conversation search by writing true into a MutableState that the caller supplies and that
 * composition reads.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ChatScreenKeyHandler(
    private val showConversationSearchState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Key-up events and unmodified presses return false, so they pass on to other handlers such as
     * text fields.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Every matching key event with Ctrl or Meta held is consumed;
        // only the first press of the search key opens the conversation search.
        val isModifiedKeyEvent =
            event.type == KeyEventType.KeyDown &&
                (event.isCtrlPressed || event.isMetaPressed)
        // Holding the keys down produces repeats with a repeatCount above zero; these are still
        // consumed but do not assign the flag again.
        if (isModifiedKeyEvent &&
            event.key == Key.F &&
            event.nativeKeyEvent.repeatCount == 0
        ) {
            showConversationSearch = true
        }
        return isModifiedKeyEvent
    }

    /**
     * Reads and writes go straight to the shared state; this handler only ever sets it to true.
     */
    var showConversationSearch: Boolean
        get() = showConversationSearchState.value
        set(value) {
            showConversationSearchState.value = value
        }
}
