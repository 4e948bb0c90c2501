/*
 * Turns an index into a content type by applying contentType to that item of items.
 */
package com.lanlevio.futureai.feature.chat

private class PromptLibraryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
