/*
 * Sorts received files newest first by their receivedAtMs timestamps.
 */
package com.lanlevio.futureai.platform.link

import com.lanlevio.futureai.domain.link.LinkReceivedFile

internal class ReceivedAtDescendingComparator : Comparator<LinkReceivedFile> {

    override fun compare(
        left: LinkReceivedFile,
        right: LinkReceivedFile,
    ): Int = compareValues(
        right.receivedAtMs,
        left.receivedAtMs,
    )
}
