/*
 * Orders trusted computers alphabetically by name, ignoring case, so differently capitalised names
 * sort together.
 */
package com.lanlevio.futureai.platform.link

import com.lanlevio.futureai.domain.link.LinkTrustedComputer

internal class LoadTrustedComputerNameComparator : Comparator<LinkTrustedComputer> {

    override fun compare(
        left: LinkTrustedComputer,
        right: LinkTrustedComputer,
    ): Int = compareValues(
        left.name.lowercase(),
        right.name.lowercase(),
    )
}
