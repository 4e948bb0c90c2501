package com.lanlevio.futureai.feature.proactive

/**
 * Every item maps to null, so no item can be told apart by this content type. Nothing? admits
 * only null.
 */
object NotificationCenterNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
