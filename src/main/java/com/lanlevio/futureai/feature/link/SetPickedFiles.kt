/*
 * Adds newly picked Uris to the session's shared files. Entries already in state come first, then
 * the picked ones.
 */
package com.lanlevio.futureai.feature.link

import android.net.Uri
import androidx.compose.runtime.State
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState

internal suspend fun setPickedFiles(
    session: GatherLinkSession,
    uris: List<Uri>,
    state: State<GatherLinkState>,
) {
    val existing =
        state
            .value
            .sharedFiles
            .map { file -> file.contentUri }
    val added = uris.map { uri -> uri.toString() }
    // distinct keeps the first of equal entries, so a picked Uri whose string equals an existing
    // contentUri adds nothing and order is kept.
    session.setSharedFiles((existing + added).distinct())
}
