/*
 * Decides what to do when invoke is called, based on the install phase kept in installPhase. In
 * the no-install phase it may start a startup update check. In the authorization phase it checks
 * the install-unknown-apps permission again and starts the verified installer once that permission
 * is granted. In the system-installer phase it compares the installed version and last-update time
 * with the values stored beforehand to decide whether the install finished. All state is shared
 * through the MutableState fields and installPrefs.
 */
package com.lanlevio.futureai

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.update.GitHubUpdateRepository
import com.lanlevio.futureai.data.update.UpdateTransferProgress
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.feature.update.StartupUpdateCheck
import com.lanlevio.futureai.feature.update.UpdateInstallFlow
import kotlinx.coroutines.CoroutineScope

class InstallPhaseResumer(
    private val startupUpdateCheck: StartupUpdateCheck,
    private val checkForUpdates: () -> Unit,
    private val activity: MainActivity,
    private val installPhase: MutableState<Int>,
    private val appPreferences: MutableState<AppPreferences>,
    private val showSettings: MutableState<Boolean>,
    private val installAuthorizationRequired: MutableState<Boolean>,
    private val composeScope: CoroutineScope,
    private val installPrefs: SharedPreferences,
    private val updateMessage: MutableState<String?>,
    private val downloadProgress: MutableState<Int?>,
    private val installerResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val updateRepository: MutableState<GitHubUpdateRepository>,
    private val downloadedApkPath: MutableState<String?>,
    private val downloadedApkSha256: MutableState<String?>,
    private val downloadedVersionName: MutableState<String?>,
    private val downloadedVersionCode: MutableState<Int>,
    private val downloadTransfer: MutableState<UpdateTransferProgress?>,
    private val previousVersionCode: MutableState<Int>,
    private val previousLastUpdateTime: MutableState<Long>,
) {
    operator fun invoke() {
        // Phase 0: no install in progress.
        if (
            installPhase.value == INSTALL_PHASE_NONE &&
            appPreferences.value.startupUpdateCheck &&
            startupUpdateCheck.shouldCheck()
        ) {
            // This check reads installPhase before the when below and runs only while no install
            // is pending, so phases 1 and 2 never start a startup check here.
            checkForUpdates()
        }

        when (installPhase.value) {
            // Phase 1: waiting for permission to install unknown apps.
            INSTALL_PHASE_AUTHORIZATION -> {
                showSettings.value = true
                // Below API 26 (O) there is no per-app install permission, so canInstallNow is
                // true there without asking the package manager.
                val canInstallNow = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    activity.packageManager.canRequestPackageInstalls()
                // This flag is true only on API 26 and higher when permission is missing. For
                // example, on SDK 33 with permission denied, the flag becomes true, the else
                // branch sets the message, and installPhase is not changed, so the next invoke
                // checks again.
                installAuthorizationRequired.value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallNow
                if (UpdateInstallFlow.shouldResumeAfterAuthorization(true, Build.VERSION.SDK_INT, canInstallNow)) {
                    launchVerifiedInstaller(
                        composeScope,
                        installPrefs,
                        installPhase,
                        updateMessage,
                        downloadProgress,
                        activity,
                        installerResultLauncher,
                        updateRepository,
                        downloadedApkPath,
                        downloadedApkSha256,
                        downloadedVersionName,
                        downloadedVersionCode,
                        downloadTransfer,
                    )
                } else {
                    updateMessage.value = "请允许 CONIX AI 安装未知应用；授权后可返回自动继续。"
                }
            }

            // Phase 2: the APK was handed to the system installer.
            INSTALL_PHASE_SYSTEM_UI -> {
                // If reading the version or last-update time fails, 0 or 0L is passed on to
                // completedDuringProcessRestart in its place.
                val currentVersion = runCatching { activity.readInstalledVersionCode() }.getOrDefault(0)
                val currentLastUpdateTime = runCatching { activity.readInstalledLastUpdateTime() }.getOrDefault(0L)
                val completed = UpdateInstallFlow.completedDuringProcessRestart(
                    currentVersionCode = currentVersion,
                    targetVersionCode = downloadedVersionCode.value,
                    previousVersionCode = previousVersionCode.value,
                    previousLastUpdateTime = previousLastUpdateTime.value,
                    currentLastUpdateTime = currentLastUpdateTime,
                )
                if (completed) {
                    // A null versionName or a failed lookup makes the message below use
                    // downloadedVersionName instead, and an empty string if that is also null.
                    val installedName = runCatching {
                        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                    }.getOrNull()
                    // On success, both the pending phase and every downloaded-APK field are
                    // cleared, and clearPending = true is passed to clearDownloadedApk.
                    installPrefs.clearPendingInstallPhase(installPhase)
                    installPrefs.clearDownloadedApk(
                        downloadedApkPath,
                        downloadedApkSha256,
                        downloadedVersionName,
                        downloadedVersionCode,
                        downloadProgress,
                        downloadTransfer,
                        clearPending = true,
                    )
                    showSettings.value = true
                    updateMessage.value = "已确认升级到 ${installedName ?: downloadedVersionName.value ?: ""}；正在自动检查更新。"
                    // The repository is replaced with a new instance before checkForUpdates runs,
                    // so the check uses that new instance.
                    updateRepository.value = activity.createUpdateRepository()
                    checkForUpdates()
                } else {
                    // Only the phase is cleared here. clearDownloadedApk is not called, so the APK
                    // path, SHA-256, version name and code stay in state for a retry.
                    installPrefs.clearPendingInstallPhase(installPhase)
                    showSettings.value = true
                    updateMessage.value = "系统安装未完成或已取消；已保留已校验 APK，可立即重试。"
                    checkForUpdates()
                }
            }
        }
    }
}
