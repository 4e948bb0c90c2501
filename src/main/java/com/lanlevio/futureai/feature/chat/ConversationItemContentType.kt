package com.lanlevio.futureai.feature.chat

class ConversationItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the bounds check: out-of-range indexes throw.
        items[index]
        // All items share the default (null) content type.
        return null
    }
}
