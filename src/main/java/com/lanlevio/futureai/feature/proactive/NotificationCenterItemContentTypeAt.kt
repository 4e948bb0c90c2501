/*
 * Gives the content type at an index by applying contentType to items[index]; an out-of-range
 * index throws.
 */
package com.lanlevio.futureai.feature.proactive

class NotificationCenterItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
