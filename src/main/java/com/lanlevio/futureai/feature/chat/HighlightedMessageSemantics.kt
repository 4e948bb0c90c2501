/*
 * Adds an accessibility state description to a message row when the shared highlighted index
 * equals this row's own index, marking the message a search located.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

internal class HighlightedMessageSemantics(
    private val index: Int,
    private val highlightedMessageState: MutableState<Int?>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // A null highlight matches no index, so no row gets the description.
        if (highlightedMessage == index) {
            semantics.stateDescription = "搜索定位消息"
        }
    }

    var highlightedMessage: Int?
        get() = highlightedMessageState.value
        set(value) {
            highlightedMessageState.value = value
        }
}
