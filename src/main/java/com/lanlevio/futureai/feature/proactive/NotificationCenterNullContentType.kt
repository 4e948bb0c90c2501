package com.lanlevio.futureai.feature.proactive

/**
 * Every item maps to null, so no item can be told apart by this key. Nothing? admits only null.
 */
object NotificationCenterNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
