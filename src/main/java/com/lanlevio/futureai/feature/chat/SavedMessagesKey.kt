/*
 * Maps an index to a key by applying key to that item of items.
 */
package com.lanlevio.futureai.feature.chat

private class SavedMessagesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
