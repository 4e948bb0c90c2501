/*
 * A single Runnable whose run() does one of six jobs, chosen by kind. It can resume a continuation
 * from a ListenableFuture or resume it on a given dispatcher. It can also schedule a WorkSpec,
 * drain tasks for a BoundedDispatcher, start constraint tracking for a work id, or run a Runnable
 * and then call back into a j0_2 under its lock. The constructors differ only in which object
 * fills payload and which fills target.
 */
package work

import androidx.room.j0_2
import com.google.common.util.concurrent.ListenableFuture
import common.Logger
import constraints.ConstraintListeners
import coroutines.CoroutineErrors
import coroutines.HandlerDispatcher
import coroutines.TrackerJob
import delay.DelayedScheduler
import executors.ExecutorDispatcher
import foreground.WorkTracker
import java.util.concurrent.ExecutionException
import keys.WorkSpecKeys
import kotlin.coroutines.EmptyCoroutineContext
import limits.BoundedDispatcher
import model.WorkSpec
import taskexec.WorkTaskExecutor

/** 按 kind 分派 的 Runnable */
class DispatchTask : Runnable {
    val kind: Byte
    /**
     * Mutable because kind 4 replaces it with each next task it takes.
     */
    var payload: Any?
    val target: Any?

    constructor(future: ListenableFuture<*>, continuation: kotlinx.coroutines.d_2<Any?>?) {
        this.kind = 0
        this.payload = future
        this.target = continuation
    }

    constructor(payload: Any?, target: Runnable?, kind: Byte) {
        this.kind = kind
        this.payload = payload
        this.target = target
    }

    /**
     * Fills the same fields as the previous constructor, but target may be any object rather than
     * only a Runnable.
     */
    constructor(target: Any?, payload: Any?, kind: Byte) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    override fun run() {
        when (kind.toInt()) {
            0 -> { // ListenableFuture 完成 后 恢复 协程
                val future = this.payload as ListenableFuture<*>
                val continuation = this.target as kotlinx.coroutines.d_2<Any?>
                // A cancelled future takes a separate path, so get is never attempted on it.
                if (future.isCancelled) {
                    continuation.x(null)
                } else {
                    try {
                        continuation.w(Result.success(FutureResults.getResult(future)))
                    } catch (e: ExecutionException) {
                        // Unwraps ExecutionException so the continuation fails with the task's own
                        // error; a null cause throws NullPointerException here.
                        continuation.w(Result.failure(e.cause!!))
                    }
                }
            }
            1 -> { // 计划任务
                val logger = Logger.get()
                val tag = DelayedScheduler.TAG
                val workSpec = payload as WorkSpec
                logger.debug(tag, "Scheduling work " + workSpec.id)
                (target as DelayedScheduler).scheduler.schedule(workSpec)
            }
            2 -> { // 在 调度器 上 直接 恢复
                (this.target as kotlinx.coroutines.d_2<Any?>).C(this.payload as HandlerDispatcher, Unit)
            }
            3 -> { // 在 调度器 上 直接 恢复
                (this.target as kotlinx.coroutines.d_2<Any?>).C(this.payload as ExecutorDispatcher, Unit)
            }
            4 -> { // 序列任务, 每 16 个 让出 一次
                val limited = this.target as BoundedDispatcher
                val dispatcher = limited.dispatcher

                // A throwing task is reported and the loop moves on. The first 16 tasks run
                // without asking the dispatcher; after that, each pass calls L(limited), and a
                // true result ends the loop. With 20 tasks queued, 16 run here and the 17th is
                // handed to I(limited, this).
                var i = 0
                do {
                    try {
                        (this.payload as Runnable).run()
                    } catch (t: Throwable) {
                        CoroutineErrors.handle(t, EmptyCoroutineContext)
                    }
                    // With no next task the runnable ends without being dispatched again.
                    val next = limited.nextTask() ?: return
                    this.payload = next
                } while (++i < 16 || !dispatcher.L(limited))

                dispatcher.I(limited, this)
            }
            5 -> { // 跟踪 有 约束 的 工作
                val processor = (target as WorkTracker).workManager.g
                val workSpecId = this.payload as String

                // The spec is read under the processor's lock. Only specs that exist and have
                // constraints go on to be tracked.
                val workSpec: WorkSpec? = synchronized(processor.k) {
                    processor.c(workSpecId)?.a
                }
                if (workSpec != null && workSpec.hasConstraints()) {
                    // Both puts use the same key under the tracker's lock, so workSpecs and jobs
                    // are updated together.
                    synchronized((target as WorkTracker).lock) {
                        (target as WorkTracker).workSpecs.put(WorkSpecKeys.of(workSpec), workSpec)
                        val tracker = target as WorkTracker
                        val job: TrackerJob = ConstraintListeners.listen(
                            tracker.constraintsTracker,
                            workSpec,
                            (tracker.taskExecutor as WorkTaskExecutor).dispatcher,
                            tracker
                        )
                        (target as WorkTracker).jobs.put(WorkSpecKeys.of(workSpec), job)
                    }
                }
            }
            else -> { // 执行 后 调度 下一个
                // finally makes the a() call under payload's l lock run even when the target
                // throws.
                try {
                    (target as Runnable).run()
                } finally {
                    synchronized((this.payload as j0_2).l) {
                        (this.payload as j0_2).a()
                    }
                }
            }
        }
    }
}
