package com.lanlevio.futureai

import android.content.SharedPreferences

/**
 * Records the current version code as `seen_version_code`, except on the first launch after an update.
 */
class SeenVersionMarker(
    private val firstUpdateLaunch: Boolean,
    private val versionPrefs: SharedPreferences,
    private val installedVersionCode: Int,
) {
    operator fun invoke() {
        if (!firstUpdateLaunch) {
            // apply() saves asynchronously.
            versionPrefs.edit()
                .putInt(KEY_SEEN_VERSION_CODE, installedVersionCode)
                .apply()
        }
    }
}
