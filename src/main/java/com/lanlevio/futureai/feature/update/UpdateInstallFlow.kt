package com.lanlevio.futureai.feature.update

import android.os.Build

/** Decisions of the install flow when the activity comes back from settings or the installer. */
object UpdateInstallFlow {
    /**
     * A pending install continues once installing unknown apps is allowed; before Android O there
     * is no such per-app permission.
     */
    fun shouldResumeAfterAuthorization(pending: Boolean, sdkInt: Int, canInstall: Boolean): Boolean =
        pending && (sdkInt < Build.VERSION_CODES.O || canInstall)

    /**
     * Whether the handed-over APK was installed while the app was away (the process restarts
     * during its own update). A known target code decides alone; without one, a higher installed
     * code or a newer lastUpdateTime than recorded before the installer counts.
     */
    fun completedDuringProcessRestart(
        currentVersionCode: Int,
        targetVersionCode: Int,
        previousVersionCode: Int,
        previousLastUpdateTime: Long,
        currentLastUpdateTime: Long,
    ): Boolean {
        if (currentVersionCode <= 0) return false
        if (targetVersionCode > 0) return currentVersionCode >= targetVersionCode
        return (previousVersionCode > 0 && currentVersionCode > previousVersionCode) ||
            (previousLastUpdateTime > 0L && currentLastUpdateTime > previousLastUpdateTime)
    }
}
