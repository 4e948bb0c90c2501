/*
 * Writes text through the given writer, then reports the copy.
 */
package com.lanlevio.futureai.feature.chat

internal fun copyMessageText(
    text: String,
    writeClipboard: (String) -> Unit,
    onCopied: () -> Unit,
) {
    writeClipboard(text)
    onCopied()
}
