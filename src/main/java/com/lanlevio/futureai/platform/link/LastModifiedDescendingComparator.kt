/*
 * Sorts files newest first by comparing last-modified times with the arguments swapped.
 */
package com.lanlevio.futureai.platform.link

import java.io.File

internal class LastModifiedDescendingComparator : Comparator<File> {

    override fun compare(
        left: File,
        right: File,
    ): Int = compareValues(
        right.lastModified(),
        left.lastModified(),
    )
}
