/*
 * Orders the session's trusted computers alphabetically by name, ignoring case.
 */
package com.lanlevio.futureai.platform.link

internal class SaveTrustedComputerNameComparator : Comparator<LocalGatherLinkSession.TrustedComputer> {

    override fun compare(
        left: LocalGatherLinkSession.TrustedComputer,
        right: LocalGatherLinkSession.TrustedComputer,
    ): Int = compareValues(
        left.name.lowercase(),
        right.name.lowercase(),
    )
}
