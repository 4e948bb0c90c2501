/*
 * Closes the drawer after a menu selection, suspending until it finishes.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.ui.components.ContinuousDrawerState

private suspend fun closeDrawerOnMenuSelect(drawerState: ContinuousDrawerState) {
    drawerState.close()
}
