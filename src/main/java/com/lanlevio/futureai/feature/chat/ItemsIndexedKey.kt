/*
 * Builds a lazy-list key from each index and the item at that index.
 */
package com.lanlevio.futureai.feature.chat

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
