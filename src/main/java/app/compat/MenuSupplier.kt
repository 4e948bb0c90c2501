/*
 * Supplies menu data or a menu position, depending on kind. Kinds 0 and 1 run their reads inside
 * the session's observer, so later changes call invalidateHandler or updateHandler. Kind 1
 * delegates its computation to a kind 2 instance.
 */
package app.compat

import calls.ProviderCall
import menudata.MenuData
import toolbar.MenuDataProvider

/** 菜单 数据 与 位置 计算 */
class MenuSupplier(
    val host: TextContextMenuSession,
    val state: MenuDataProvider,
    val kind: Byte,
) : () -> Any {

    override fun invoke(): Any {
        when (kind.toInt()) {
            0 -> {
                // 观察 读取, 数据 变化 时 回调 invalidateHandler
                val onChange = host.invalidateHandler
                val block = ProviderCall(state, 6)
                // The result is assigned inside the observed block; if that block never runs,
                // reading it throws UninitializedPropertyAccessException.
                lateinit var result: Any
                host.snapshotState.c("dataBuilder", onChange) { result = block() }
                return result as MenuData
            }
            1 -> {
                // 观察 读取, 位置 变化 时 回调 updateHandler
                val onChange = host.updateHandler
                val block = MenuSupplier(host, state, 2)
                lateinit var result: Any
                host.snapshotState.c("positioner", onChange) { result = block() }
                return result as androidx.compose.ui.geometry.c_2
            }
            else -> {
                // 内容 边界 平移 到 根 坐标
                val layoutCoordinates = host.coordinates().takeIf { it.y0() }
                // When the coordinates fail the check, a fixed fallback value is returned instead
                // of translated content bounds.
                return if (layoutCoordinates == null) androidx.compose.ui.geometry.c_2.e
                else state.contentBounds(layoutCoordinates).n(androidx.compose.ui.layout.q_2.e(layoutCoordinates))
            }
        }
    }
}
