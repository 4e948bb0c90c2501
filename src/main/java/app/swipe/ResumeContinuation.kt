/*
 * Stores the result a suspended call resumed with and hands this continuation back to the owner's
 * resumeFling.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.swipe

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ResumeContinuation(
    val owner: ResumeOwner,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit of label and keeps its lower bits.
        label = label or Int.MIN_VALUE
        return owner.resumeFling(this)
    }
}
