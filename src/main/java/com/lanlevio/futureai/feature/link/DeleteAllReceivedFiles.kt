/*
 * Deletes each received file listed in the current state, making one session call per file id.
 */
package com.lanlevio.futureai.feature.link

import androidx.compose.runtime.State
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState

internal suspend fun deleteAllReceivedFiles(
    state: State<GatherLinkState>,
    session: GatherLinkSession
) {
    // Reads state.value once and iterates that list.
    state.value.receivedFiles.forEach { file -> session.deleteReceivedFile(file.id) }
}
