/*
 * Removes one shared file by replacing the session's shared list with the current state's files,
 * minus that file, as content URIs.
 */
package com.lanlevio.futureai.feature.link

import androidx.compose.runtime.State
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState
import com.lanlevio.futureai.domain.link.LinkSharedFile

internal suspend fun removeSharedFile(
    session: GatherLinkSession,
    state: State<GatherLinkState>,
    file: LinkSharedFile
) {
    // Drops every entry whose id matches file.id; if none match, the unchanged list is set again.
    val slice = state.value.sharedFiles
        .filterNot { it.id == file.id }
        .map { it.contentUri }
    session.setSharedFiles(slice)
}
