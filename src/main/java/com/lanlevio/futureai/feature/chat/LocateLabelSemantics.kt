/*
 * Sets a fixed content description on a node's semantics; SearchResultRow passes its
 * jump-to-message label here.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class LocateLabelSemantics(private val locateLabel: String) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = locateLabel
    }
}
