/*
 * Turns a per-item key function into a lookup by index over the session list.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.ChatSession

class ConversationDrawerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ChatSession?>,
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws.
     */
    public override fun invoke(it: Int): Any = key(items.get(it))
}
