/*
 * Holds two unrelated two-argument lambdas, selected by kind. Kind 0 is a composable body: it
 * remembers a CoordinatesRecorder, attaches it to the modifier, and emits one layout node whose
 * children come from the given body. Kind 1 performs one scroll step. It scrolls only the part of
 * the requested value not yet consumed and adds what the scroll consumed to a shared offset
 * holder.
 */
package app.compat

import androidx.compose.runtime.m0_2
import androidx.compose.ui.layout.f0_2
import common.NodeSetters
import scroll.ScrollLogic
import scroll.ScrollSession

class ToolbarContent(
    val content: Any?,
    val state: Any?,
    val transform: Any?,
    val kind: Byte,
) : (Any?, Any?) -> Any {

    override fun invoke(first: Any?, second: Any?): Any {
        when (kind.toInt()) {
            0 -> {
                val modifier = content as androidx.compose.ui.g_2
                val coordinatesState = state as androidx.compose.runtime.x_2<*>
                val body = transform as (androidx.compose.runtime.g_2, Int) -> Unit
                val composer = first as androidx.compose.runtime.g_2
                val changed = second as Int
                // The test on the low two bits of changed picks the branch; when it fails, the
                // else branch calls composer.g() instead of emitting the node.
                if (composer.k((changed and 3) != 2, changed and 1)) {
                    if (androidx.compose.runtime.i_2.c()) {
                        androidx.compose.runtime.i_2.h(
                            -291176396, changed, -1,
                            "androidx.compose.foundation.text.contextmenu.internal.ProvidePlatformTextContextMenuToolbar.<anonymous> (AndroidTextContextMenuToolbarProvider.android.kt:97)"
                        )
                    }
                    // 记录 布局 坐标
                    var recorder = composer.l()
                    // A new recorder is built and stored with E() only when composer.l() returns
                    // the sentinel, so later passes reuse the same instance.
                    if (recorder == androidx.compose.runtime.g_2.a.a()) {
                        recorder = CoordinatesRecorder(coordinatesState, 0)
                        composer.E(recorder)
                    }
                    val positioned = f0_2.a(modifier, recorder as (androidx.compose.ui.layout.p_2) -> Unit)
                    val measurePolicy = androidx.compose.foundation.layout.m_2.c(androidx.compose.ui.b_2.a.m(), true)
                    val hash = androidx.compose.runtime.e.b(composer, 0).hashCode()
                    val locals = composer.v()
                    val materialized = androidx.compose.ui.f_2.c(composer, positioned)
                    val factory = androidx.compose.ui.node.g_2.c
                    val constructor = factory.b()
                    if (composer.Q() == null) {
                        androidx.compose.runtime.e.c()
                    }
                    composer.F()
                    if (composer.t()) {
                        composer.U(constructor)
                    } else {
                        composer.x()
                    }
                    val updater = m0_2.a(composer)
                    m0_2.d(updater, measurePolicy, factory.d())
                    m0_2.d(updater, locals, factory.f())
                    m0_2.d(updater, materialized, NodeSetters.keyHashSetter(factory, updater, hash, updater))
                    // The body runs between F() and N(), so whatever it emits becomes children of
                    // this node.
                    body.invoke(composer, 0)
                    composer.N()
                    if (androidx.compose.runtime.i_2.c()) {
                        androidx.compose.runtime.i_2.g()
                    }
                } else {
                    composer.g()
                }
            }
            else -> {
                // 按 差值 滚动 并 累计 已 消耗 的 距离
                val offset = content as kotlin.jvm.internal.r_2.b_2
                val logic = state as ScrollLogic
                val session = transform as ScrollSession
                val value = first as Float
                second as Float
                // offset.h holds the distance consumed so far, so only the remainder is requested.
                // For example, with value 30 and h 10, the request is 20; if the scroll consumes
                // 15, h becomes 25 and the next call with 30 asks for 5.
                val delta = logic.toOffset(logic.reverseIfNeeded(value - offset.h))
                val current = session.logic
                // Applying reverseIfNeeded again maps the consumed amount back to the caller's
                // direction before it is added.
                val consumed = logic.reverseIfNeeded(logic.toFloat(current.performScroll(current.scope, delta, 1)))
                offset.h += consumed
            }
        }
        return Unit
    }
}
