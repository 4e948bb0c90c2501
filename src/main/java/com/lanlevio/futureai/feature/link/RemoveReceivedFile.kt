/*
 * Deletes a single received file from the session by its id.
 */
package com.lanlevio.futureai.feature.link

import com.lanlevio.futureai.domain.link.GatherLinkSession

internal suspend fun removeReceivedFile(
    session: GatherLinkSession,
    id: String
) {
    session.deleteReceivedFile(id)
}
