/*
 * Suspends until the shared continuous drawer's open call returns.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.ui.components.ContinuousDrawerState

internal suspend fun openDrawer(drawerState: ContinuousDrawerState) {
    drawerState.open()
}
