/*
 * Packs ten one-argument callbacks into one Function1, where kind picks the body and first and
 * second hold the captured values that each body casts to its own types. Bodies 0, 5, 6 and 7 take
 * a Throwable and undo work: body 0 records a code and cancels a future, body 5 closes an input
 * session's connections, and bodies 6 and 7 remove a frame task from a clock or a Choreographer.
 * Bodies 1 to 4 cast their argument but never read it, and return the disposable or session they
 * set up. Body 8 attaches a composition wrapper to an owner's lifecycle. The last body runs a
 * drawing block on a target draw scope using the argument scope's drawing state.
 */
package androidx.work.impl

import android.content.Context
import android.view.Choreographer
import androidx.lifecycle.Lifecycle
import com.google.common.util.concurrent.ListenableFuture
import editing.ConnectionHolder
import input.InputHost
import kotlin.jvm.internal.Lambda
import platform.ApplicationCallbacks
import platform.CallbacksDisposable
import platform.ChoreographerHolder
import platform.ContentLambda
import platform.ContextCallbacks
import platform.FrameClock
import platform.FrameTask
import platform.InputOwner
import platform.InputSession
import platform.LifecycleComposition
import platform.OwnerInfo
import popup.DisposableResult
import popup.PopupWindowLayout
import refs.ConnectionRef

// kind selects which of the merged lambda bodies invoke() runs.
class SwitchFunction(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val kind: Byte) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Each branch casts p1, first and second to its own types, so kind must match what the caller
     * captured; a mismatch ends in ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = when (kind.toInt()) {
        // Body 0 is installed by WorkerFutureAwait.await as the cancellation handler. Any cause
        // cancels the future, and only an a0_2 cause also passes its h value to the worker's c.
        // For example, if c still holds -256 and h is 7, c becomes 7. A later cause then finds 7
        // instead of -256 and leaves it alone.
        0 -> {
            val error = p1 as Throwable
            if (error is a0_2) {
                val worker = first as androidx.work.g_2
                val code = error.h
                // Only replaces the initial -256 value.
                worker.c.compareAndSet(-256, code)
            }
            (second as ListenableFuture<*>).cancel(false)
            Unit
        }
        // Body 1 points the popup layout at the provider in second and recomputes its position at
        // once. DisposableResult(0) is built without any reference to the layout.
        1 -> {
            val scope = p1 as androidx.compose.runtime.p_2
            val layout = first as PopupWindowLayout
            layout.setPositionProvider(second as androidx.compose.ui.window.e)
            layout.refreshPosition()
            DisposableResult(0)
        }
        // Bodies 2 and 3 differ only in the callbacks type and the tag given to
        // CallbacksDisposable (0 or 1). Callbacks are registered on the application context, while
        // the context that was passed in goes into the disposable.
        2 -> {
            val scope = p1 as androidx.compose.runtime.p_2
            val context = first as Context
            val applicationContext = context.applicationContext
            val callbacks = second as ContextCallbacks
            applicationContext.registerComponentCallbacks(callbacks)
            CallbacksDisposable(context, callbacks, 0)
        }
        3 -> {
            val scope = p1 as androidx.compose.runtime.p_2
            val context = first as Context
            val applicationContext = context.applicationContext
            val callbacks = second as ApplicationCallbacks
            applicationContext.registerComponentCallbacks(callbacks)
            CallbacksDisposable(context, callbacks, 1)
        }
        // Body 4 builds a new InputSession from the host in first and an androidx.room.f0_2 made
        // from the owner in second and 5.
        4 -> {
            val scope = p1 as kotlinx.coroutines.g_2
            InputSession(first as InputHost, androidx.room.f0_2(second as InputOwner, 5))
        }
        5 -> {
            val error = p1 as Throwable
            val session = first as InputSession
            // disposed is set inside the same lock as the cleanup, so code that checks it under
            // session.lock sees either the open list or the cleared one, never a partly closed
            // one.
            synchronized(session.lock) {
                session.disposed = true
                val connections = session.connections
                val content = connections.content
                val size = connections.size
                // Closes every connection that is still reachable.
                for (index in 0 until size) {
                    // A ConnectionRef whose get() returns null is skipped, and so is a holder
                    // whose connection is already null.
                    val holder = (content[index] as ConnectionRef).get() as ConnectionHolder?
                    if (holder != null) {
                        val connection = holder.connection
                        if (connection != null) {
                            connection.closeConnection()
                            // Nulling the field after closing means a later pass over the same
                            // holder will not close that connection again.
                            holder.connection = null
                        }
                    }
                }
                session.connections.clear()
            }
            // The owner's slot is emptied and its signal reset only after session.lock is
            // released.
            val slot = (second as InputOwner).slot
            slot.current.set(null)
            slot.signal.reset()
            Unit
        }
        // Body 6 takes the task out of the clock's callback list while holding the clock's lock,
        // and the cause is not read.
        6 -> {
            val error = p1 as Throwable
            val clock = first as FrameClock
            val callback = second as FrameTask
            synchronized(clock.lock) {
                clock.callbacks.remove(callback)
            }
            Unit
        }
        7 -> {
            // Body 7 removes the task from the held Choreographer instead of a clock list, and the
            // cause is not read.
            val error = p1 as Throwable
            (((first as ChoreographerHolder).choreographer) as Choreographer).removeFrameCallback(second as FrameTask)
            Unit
        }
        // Body 8 does nothing once the wrapper is disposed, and otherwise always stores the new
        // content. The first call only records the lifecycle and calls a(wrapper) on it. Later
        // calls push the content to the delegate at once when the lifecycle state d is CREATED or
        // beyond; for example, a wrapper already attached to a RESUMED lifecycle gets setContent
        // right away.
        8 -> {
            val info = p1 as OwnerInfo
            val content = second as Function2<*, *, *>
            val wrapper = first as LifecycleComposition
            if (!wrapper.disposed) {
                val lifecycle = info.owner.currentLifecycle()
                wrapper.content = content
                if (wrapper.lifecycle == null) {
                    wrapper.lifecycle = lifecycle
                    lifecycle.a(wrapper)
                } else if (lifecycle.d.compareTo(Lifecycle.State.CREATED) >= 0) {
                    wrapper.delegate.setContent(androidx.compose.runtime.internal.b_2.b(1330788943, true, ContentLambda(wrapper, content, 1)))
                }
            }
            Unit
        }
        else -> {
            // The last body handles kind 9 and any other value. It copies density, layout
            // direction, canvas, size and layer from the argument scope's X() context onto the
            // target's context.
            val scope = p1 as androidx.compose.ui.graphics.drawscope.c_2
            val target = first as androidx.compose.ui.graphics.drawscope.c_2
            val density = scope.X().c()
            val layoutDirection = scope.X().getLayoutDirection()
            val canvas = scope.X().e()
            val size = scope.X().a()
            val layer = scope.X().j()
            val block = second as Function1<Any?, Any?>
            // All five of the target's values are read before any is overwritten, so the finally
            // block can put them back.
            val previousDensity = target.X().c()
            val previousLayoutDirection = target.X().getLayoutDirection()
            val previousCanvas = target.X().e()
            val previousSize = target.X().a()
            val previousLayer = target.X().j()
            // Draws into the target with the scope's drawing state, then restores the target's own state.
            val drawContext = target.X()
            drawContext.i(density)
            drawContext.d(layoutDirection)
            drawContext.k(canvas)
            drawContext.g(size)
            drawContext.h(layer)
            // q() runs on the argument scope's canvas before the block and p() runs in finally, so
            // the two calls stay paired even when the block throws.
            canvas.q()
            try {
                block.invoke(target)
            } finally {
                canvas.p()
                // Because the restore is in finally, an exception from the block still leaves the
                // target with its earlier state.
                val restoredContext = target.X()
                restoredContext.i(previousDensity)
                restoredContext.d(previousLayoutDirection)
                restoredContext.k(previousCanvas)
                restoredContext.g(previousSize)
                restoredContext.h(previousLayer)
            }
            Unit
        }
    }

}
