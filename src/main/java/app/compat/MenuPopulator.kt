/*
 * Fills an Android Menu from a MenuData list. A separator starts a new group, and item ids double
 * as order values. Plain items become always-shown actions with a click listener, and platform
 * entries are added only on API 28 and above.
 */
package app.compat

import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View
import menudata.MenuData
import menudata.MenuItemEntry
import menudata.PlatformEntry
import menudata.SeparatorEntry

class MenuPopulator(
    val session: MenuSession,
    val builderSupplier: MenuSupplier, // 菜单构建 回调
    val positionerSupplier: MenuSupplier, // 菜单定位 回调
    val rectProvider: View,
) : MenuHandler {

    /** 填充菜单 */
    fun populateMenu(menu: Menu): Boolean {
        // With no data, the method returns false before clearing, so the existing menu is left
        // unchanged.
        val data = builderSupplier.invoke() as MenuData?
        if (data == null) {
            return false
        }

        // 菜单项
        menu.clear()
        val entries = data.components
        // Ids start at 1 and increase only for entries actually added. For example, item,
        // separator, item gives ids 1 and 2 in groups 1 and 2.
        var index = 1
        var groupId = 1
        for (i in 0 until entries.size) {
            when (val entry = entries[i]) {
                is MenuItemEntry -> {
                    val item = menu.add(groupId, index, index, entry.label)
                    index++
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    item.setOnMenuItemClickListener(MenuItemClick(entry, this, 0))
                }
                is PlatformEntry -> {
                    // Skipped platform entries leave no gap in the ids.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) continue
                    PlatformMenuItems.add(menu, index, rectProvider.context, entry.payload, entry.details)
                    index++
                }
                is SeparatorEntry -> {
                    groupId++ // 分组
                }
            }
        }
        return true
    }
}
