/*
 * Suspends until the shared continuous drawer's close call returns.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.ui.components.ContinuousDrawerState

internal suspend fun closeDrawer(drawerState: ContinuousDrawerState) {
    drawerState.close()
}
