/*
 * Passes the received file's id and the chosen destination Uri, as a string, to the session's
 * saveReceivedFile and suspends until it returns.
 */
package com.lanlevio.futureai.feature.link

import android.net.Uri
import com.lanlevio.futureai.domain.link.GatherLinkSession

internal suspend fun saveReceivedFile(
    session: GatherLinkSession,
    id: String,
    uri: Uri,
) {
    session.saveReceivedFile(id, uri.toString())
}
