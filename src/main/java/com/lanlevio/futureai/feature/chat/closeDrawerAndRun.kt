/*
 * Closes the drawer first and runs the action only after close returns.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.ui.components.ContinuousDrawerState

internal suspend fun closeDrawerAndRun(
    drawerState: ContinuousDrawerState,
    action: () -> Unit
) {
    drawerState.close()
    action()
}
