/*
 * True only for equal signer sets, rejecting an empty installed set.
 */
package com.lanlevio.futureai.data.update

internal object SignerCompatibility {
    fun sameNonEmptySigners(installed: Set<String>, candidate: Set<String>): Boolean =
        installed.isNotEmpty() && installed == candidate
}
