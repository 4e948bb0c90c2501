/*
 * Wraps a per-item function so callers can pass a list index instead of the item.
 */
package com.lanlevio.futureai.feature.link

class GatherLinkItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // An index outside the list makes get throw before the function runs.
    return contentType.invoke(items.get(index))
  }
}
