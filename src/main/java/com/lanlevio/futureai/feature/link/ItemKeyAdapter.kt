/*
 * Maps an index to a key by applying key to items[index]; an out-of-range index throws.
 */
package com.lanlevio.futureai.feature.link

class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key.invoke(this.items[index])
}
