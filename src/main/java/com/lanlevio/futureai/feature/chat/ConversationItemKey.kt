/*
 * Builds lazy-list item keys by calling key with each index and the item stored at that index.
 */
package com.lanlevio.futureai.feature.chat

class ConversationItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
