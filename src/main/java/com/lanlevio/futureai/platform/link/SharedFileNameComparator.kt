/*
 * Sorts shared files alphabetically by name without regard to case.
 */
package com.lanlevio.futureai.platform.link

import com.lanlevio.futureai.domain.link.LinkSharedFile

internal class SharedFileNameComparator : Comparator<LinkSharedFile> {

    override fun compare(
        left: LinkSharedFile,
        right: LinkSharedFile,
    ): Int = compareValues(
        left.name.lowercase(),
        right.name.lowercase(),
    )
}
