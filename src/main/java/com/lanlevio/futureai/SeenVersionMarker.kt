package com.lanlevio.futureai

import android.content.SharedPreferences

/**
 * Records the current version code as `seen_version_code`, except on the first launch after an update.
 */
class SeenVersionMarker(
    private val firstUpdateLaunch: Boolean,
    private val versionPrefs: SharedPreferences,
) {
    operator fun invoke() {
        if (!firstUpdateLaunch) {
            // The code written is the literal 182, not a value read from the package. apply()
            // saves asynchronously.
            versionPrefs.edit()
                .putInt("seen_version_code", 182)
                .apply()
        }
    }
}
