/*
 * Empties the session's shared-file list by setting it to an empty list.
 */
package com.lanlevio.futureai.feature.link

import com.lanlevio.futureai.domain.link.GatherLinkSession

internal suspend fun clearSharedFiles(session: GatherLinkSession) {
    session.setSharedFiles(emptyList())
}
