/*
 * Suspends until the session's start returns, adding nothing else.
 */
package com.lanlevio.futureai.feature.link

import com.lanlevio.futureai.domain.link.GatherLinkSession

internal suspend fun startGatherSession(session: GatherLinkSession) {
    session.start()
}
