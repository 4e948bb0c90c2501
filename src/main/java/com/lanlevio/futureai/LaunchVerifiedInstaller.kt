/*
 * Checks a downloaded update APK against its expected SHA-256 and hands it to the system installer
 * through a FileProvider content URI only if the check passes. A failed check clears the pending
 * phase and the download state and deletes the files. Before launch, the phase is stored in memory
 * and in installPrefs, and any exception rolls it back.
 */
package com.lanlevio.futureai

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.lanlevio.futureai.data.update.GitHubUpdateRepository
import com.lanlevio.futureai.data.update.UpdateTransferProgress
import java.io.File

internal suspend fun launchVerifiedInstaller(
    activity: MainActivity,
    apk: File,
    expectedSha256: String,
    installPrefs: SharedPreferences,
    installerResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    updateRepository: MutableState<GitHubUpdateRepository>,
    installPhase: MutableState<Int>,
    downloadedApkPath: MutableState<String?>,
    downloadedApkSha256: MutableState<String?>,
    downloadedVersionName: MutableState<String?>,
    downloadedVersionCode: MutableState<Int>,
    downloadProgress: MutableState<Int?>,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
    updateMessage: MutableState<String?>,
) {
    if (!updateRepository.value.isVerifiedApk(activity, apk, expectedSha256)) {
        clearPendingInstallPhase(installPrefs, installPhase)
        clearDownloadedApk(
            installPrefs = installPrefs,
            downloadedApkPath = downloadedApkPath,
            downloadedApkSha256 = downloadedApkSha256,
            downloadedVersionName = downloadedVersionName,
            downloadedVersionCode = downloadedVersionCode,
            downloadProgress = downloadProgress,
            downloadTransfer = downloadTransfer,
            deleteFiles = true,
        )
        updateMessage.value = "APK 校验失败，已阻止安装；请重新下载"
        return
    }
    try {
        // The authority must match a FileProvider declared in the manifest. An apk outside that
        // provider's configured paths makes getUriForFile throw, which the outer catch turns into
        // a message.
        val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        // The local builder gives the ACTION_VIEW fallback the same URI, read grant and clip data.
        // The ClipData carries the read grant to the installer, and EXTRA_RETURN_RESULT asks for a
        // result through installerResultLauncher.
        fun installIntent(action: String) = Intent(action)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
            .apply { clipData = ClipData.newRawUri("CONIX AI update", apkUri) }
        val intent = installIntent(Intent.ACTION_INSTALL_PACKAGE)
        // Record the launched phase before starting the installer.
        installPhase.value = INSTALL_PHASE_SYSTEM_UI
        // commit() writes synchronously, so the phase is stored before the installer activity
        // takes over.
        installPrefs.edit().putInt(KEY_UPDATE_PHASE, INSTALL_PHASE_SYSTEM_UI).commit()
        try {
            installerResultLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            // No handler for INSTALL_PACKAGE; fall back to ACTION_VIEW.
            installerResultLauncher.launch(installIntent(Intent.ACTION_VIEW))
        }
    } catch (e: Exception) {
        // The phase was already persisted above, so it must be undone here or it would stay set.
        clearPendingInstallPhase(installPrefs, installPhase)
        updateMessage.value = e.message?.let { "无法打开系统安装器：$it" } ?: "无法打开系统安装器，请重试"
    }
}
