/*
 * Sorts favorites first: the swapped arguments reverse the natural order of isFavorite, so for
 * Boolean values true comes before false.
 */
package com.lanlevio.futureai.feature.instructions

import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate

class FavoriteDescendingComparator : Comparator<SystemInstructionTemplate> {
    override fun compare(
        first: SystemInstructionTemplate,
        second: SystemInstructionTemplate,
    ): Int = compareValues(second.isFavorite, first.isFavorite)
}
