package com.lanlevio.futureai.feature.proactive

/**
 * Gives the key at an index as key(items[index]); an index outside items throws.
 */
class NotificationCenterItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
