/*
 * A function that ignores its argument and always returns null.
 */
package com.lanlevio.futureai.feature.chat

object ConversationDrawerNoKey : Function1<Any?, Nothing?> {
    public override fun invoke(
        it: Any?,
    ): Nothing? = null
}
