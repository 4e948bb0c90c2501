/*
 * Turns a worker's ListenableFuture into a suspending result. A future that is already done is
 * read on the calling thread and returned at once. Otherwise the coroutine suspends until a
 * listener registered on the future resumes it. Cancelling the waiting coroutine hands the worker
 * and the future to body 0 of SwitchFunction.
 */
package androidx.work.impl

import com.google.common.util.concurrent.ListenableFuture
import common.SameThreadExecutor
import common.Tags
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

object WorkerFutureAwait {
    @JvmField
    val TAG: String = Tags.tag("WorkerWrapper")

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    suspend fun await(future: ListenableFuture<*>, worker: androidx.work.g_2): Any? {
        try {
            // Only a completed future is read here, so get() returns without waiting. A failure
            // wrapped in ExecutionException reaches the outer catch.
            if (future.isDone) {
                var interrupted = false
                // Reads the finished result, retrying on interrupts and restoring the interrupt flag afterwards.
                while (true) {
                    val value = try {
                        future.get()
                    } catch (interruptedException: InterruptedException) {
                        interrupted = true
                        continue
                    } catch (error: Throwable) {
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                        throw error
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                    return value
                }
            }
        } catch (executionException: ExecutionException) {
            // Rethrows the underlying cause, so callers see the failure the work itself raised
            // rather than the wrapper.
            throw executionException.cause!!
        }
        return suspendCancellableCoroutine<Any?> { cont ->
            future.addListener(n_2(future, cont), SameThreadExecutor.INSTANCE)
            // On cancellation body 0 of SwitchFunction records an a0_2's code on the worker and cancels the
            // future without interrupting it.
            cont.invokeOnCancellation(SwitchFunction(worker, future, 0) as (Throwable?) -> Unit)
        }
    }
}
