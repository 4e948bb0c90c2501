package app.compat

import android.view.ActionMode
import android.view.View
import mutex.MutationMutex
import runnables.DismissTask
import toolbar.ContextMenuToolbar
import toolbar.MenuDataProvider

/** 文本 菜单: 以 浮动 ActionMode 显示 */
class TextContextMenuSession(
    val view: View,
    val callback: ((MenuHandler) -> MenuHandler?)?,
    val coordinates: () -> androidx.compose.ui.layout.p_2,
) : ContextMenuToolbar {

    /**
     * Set only when the menu was started on the view thread, and reset to null after each show.
     */
    var actionMode: ActionMode? = null

    // 非 视图 线程 时 显示 菜单
    var postRunnable: androidx.work.impl.f_2? = null

    // 非 视图 线程 时 关闭 菜单
    var cleanupRunnable: DismissTask? = null

    /**
     * Every show() call runs its menu coroutine through this mutex.
     */
    val requests: MutationMutex = MutationMutex()

    // 观察 菜单 数据 与 位置 的 读取
    val snapshotState = androidx.compose.runtime.snapshots.f_2(SessionCallback(this, 0))

    // 菜单 数据 变化
    val invalidateHandler = SessionCallback(this, 1)

    // 菜单 位置 变化
    val updateHandler = SessionCallback(this, 2)

    /**
     * Suspends until the menu has been closed.
     */
    override suspend fun show(state: MenuDataProvider) {
        val menu = ContextMenuCoroutine(this, state, 0)
        kotlinx.coroutines.h_2.c(androidx.room.c_2(requests, menu, null))
    }
}
