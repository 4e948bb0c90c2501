/*
 * Wraps another comparator and uses category only to break its ties. Any nonzero result from the
 * wrapped comparator is returned unchanged, so stacking such wrappers builds a sort with several
 * keys.
 */
package com.lanlevio.futureai.feature.instructions

import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate

class ThenByCategoryComparator(
    private val previous: Comparator<SystemInstructionTemplate>,
) : Comparator<SystemInstructionTemplate> {
    override fun compare(
        first: SystemInstructionTemplate,
        second: SystemInstructionTemplate,
    ): Int {
        val result = previous.compare(first, second)
        // compareValues puts null before any value, so if category can be null, tied templates
        // without one come first.
        return if (result != 0) result else compareValues(first.category, second.category)
    }
}
