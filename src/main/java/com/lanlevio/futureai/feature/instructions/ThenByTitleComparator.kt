/*
 * Uses title to break ties left by the wrapped comparator, in the same way as the category
 * wrapper. For example,
 * ThenByTitleComparator(ThenByCategoryComparator(FavoriteDescendingComparator())) sorts favorites
 * first, then by category, then by title.
 */
package com.lanlevio.futureai.feature.instructions

import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate

class ThenByTitleComparator(
    private val previous: Comparator<SystemInstructionTemplate>,
) : Comparator<SystemInstructionTemplate> {
    override fun compare(
        first: SystemInstructionTemplate,
        second: SystemInstructionTemplate,
    ): Int {
        val result = previous.compare(first, second)
        return if (result != 0) result else compareValues(first.title, second.title)
    }
}
