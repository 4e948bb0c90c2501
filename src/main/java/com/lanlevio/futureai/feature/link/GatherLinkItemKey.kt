/*
 * Maps an index to the key function's result for the item at that position.
 */
package com.lanlevio.futureai.feature.link

class GatherLinkItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return key.invoke(items.get(index))
  }
}
