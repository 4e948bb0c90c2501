/*
 * True only if expected is 64 hex digits and equals actual, ignoring case.
 */
package com.lanlevio.futureai.data.update

object Sha256Check {
    fun matches(actual: String, expected: String): Boolean =
        expected.matches(Regex("(?i)[0-9a-f]{64}")) && actual.equals(expected, ignoreCase = true)
}
