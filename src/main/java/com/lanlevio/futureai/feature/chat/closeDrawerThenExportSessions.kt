/*
 * Closes the drawer, then passes a one-element set holding the given session id to the export
 * callback.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.ui.components.ContinuousDrawerState

private suspend fun closeDrawerThenExportSessions(
    drawerState: ContinuousDrawerState,
    onExportSessions: (Set<String>) -> Unit,
    sessionId: String
) {
    drawerState.close()
    onExportSessions(setOf(sessionId))
}
