package com.lanlevio.futureai.feature.chat

// Items carry no content type; the lookup only checks the index.
private class ItemsIndexedContentType(private val items: List<Any>) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, even though null is always returned.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
