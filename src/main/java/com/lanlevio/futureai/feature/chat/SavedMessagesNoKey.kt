/*
 * A key function that ignores its item and always returns null.
 */
package com.lanlevio.futureai.feature.chat

private object SavedMessagesNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
