/*
 * Turns a per-item content-type function into a lookup by index over the session list.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.model.ChatSession

class ConversationDrawerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatSession?>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items.
     */
    public override fun invoke(it: Int): Any? = contentType(items.get(it))
}
