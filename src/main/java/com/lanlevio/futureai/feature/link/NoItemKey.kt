/*
 * Maps every item, null included, to null. Its type matches ItemContentTypeAdapter's contentType
 * parameter.
 */
package com.lanlevio.futureai.feature.link

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
