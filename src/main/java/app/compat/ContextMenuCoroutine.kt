/*
 * Shows a menu and suspends until it closes, with the branch chosen by kind. For kind 0 it builds
 * a MenuPopulator from two MenuSupplier instances and lets the session callback replace it. It
 * then starts a floating ActionMode, directly on the view's looper thread or by posting a runnable
 * from any other thread, and waits on menuSession.closed. Any other kind publishes a
 * ToolbarRequest into the host's request holder until the request's completion finishes.
 */
package app.compat

import android.os.Looper
import android.view.ActionMode
import runnables.DismissTask
import toolbar.ContextMenuToolbar
import toolbar.MenuDataProvider
import toolbar.ToolbarRequest
import toolbar.ToolbarState

/** 协程: 显示 菜单 并 等待 关闭 */
class ContextMenuCoroutine(
    val host: ContextMenuToolbar,
    val arg: Any,
    val kind: Byte,
) : suspend () -> Unit {

    override suspend fun invoke() {
        when (kind.toInt()) {
            0 -> {
                val session = host as TextContextMenuSession
                val observer = session.snapshotState
                val targetView = session.view
                val menuSession = MenuSession()
                val provider = this.arg as MenuDataProvider
                // Supplier kind 0 yields the menu data and kind 1 yields the positioning
                // rectangle.
                var handler: MenuHandler = MenuPopulator(
                    menuSession,
                    MenuSupplier(session, provider, 0),
                    MenuSupplier(session, provider, 1),
                    targetView,
                )

                // 可选 替换 菜单 处理
                session.callback?.invoke(handler)?.let { handler = it }

                // 显示 菜单, 不在 视图 线程 时 投递
                if (Looper.myLooper() != targetView.handler?.looper) {
                    // The show runnable is built once and cached on the session. Later calls reuse
                    // it, and the finally block can remove that same instance with
                    // removeCallbacks.
                    val show = session.postRunnable
                        ?: androidx.work.impl.f_2(session, handler, menuSession, 2).also { session.postRunnable = it }
                    targetView.post(show)
                } else {
                    // If startActionMode returns null, the coroutine returns before the try, so
                    // neither the wait nor the cleanup runs.
                    val mode = targetView.startActionMode(ActionModeCallback(handler), ActionMode.TYPE_FLOATING)
                        ?: return
                    session.actionMode = mode
                }

                // Cancelling the coroutine also lands in finally, so dismissal runs whether the
                // wait completes or is cancelled.
                try {
                    menuSession.closed.await()
                } finally {
                    observer.a()
                    // The thread is checked again because the coroutine may resume on a different
                    // thread than it started on.
                    if (Looper.myLooper() != targetView.handler?.looper) {
                        val dismiss = session.cleanupRunnable
                            ?: DismissTask(session, 3).also { session.cleanupRunnable = it }
                        targetView.post(dismiss)
                    } else {
                        session.actionMode?.finish()
                    }
                    // Drops a show that is still pending, so a menu cannot appear after its
                    // session has ended.
                    session.postRunnable?.let { targetView.removeCallbacks(it) }
                    session.actionMode = null
                }
            }
            else -> {
                // 发布 请求, 完成 后 清除
                val request = this.arg as ToolbarRequest
                val current = (host as ToolbarState).request
                try {
                    // The request is visible only while its completion is awaited; finally resets
                    // it to null even on cancellation.
                    current.value = request
                    request.completion.await()
                } finally {
                    current.value = null
                }
            }
        }
    }
}
