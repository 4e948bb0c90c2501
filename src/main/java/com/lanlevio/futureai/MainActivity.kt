/*
 * Builds the app's object graph in its only activity and keeps the self-update install flow alive
 * across the package installer and process restarts. onCreate takes the shared parts from the
 * application, creates the file-backed repositories under filesDir, and only then passes itself to
 * FutureAiRoot. Reading any lateinit field before onCreate has run throws. The top-level functions
 * work on the root's MutableState holders and mirror each change into the UPDATE_INSTALL_PREFS
 * file with commit(), so restoreUpdateInstallState can rebuild the same states later.
 * startUpdateDownload records a verified APK, and installDownloadedUpdate saves the installed
 * version and then either parks in the authorization phase or goes on to launchVerifiedInstaller.
 * clearDownloadedApk and clearPendingInstallPhase unwind that record.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.data.arena.ArenaRunner
import com.lanlevio.futureai.data.arena.FileArenaRepository
import com.lanlevio.futureai.data.chat.PromptLibraryStore
import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.data.reputation.FileReputationRepository
import com.lanlevio.futureai.data.task.AiTaskPlanSourceFactory
import com.lanlevio.futureai.domain.chat.PromptTemplate
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import com.lanlevio.futureai.feature.audit.AuditEntry
import com.lanlevio.futureai.feature.audit.buildAuditEntries
import com.lanlevio.futureai.platform.notify.AndroidPhoneOperationNotifier
import com.lanlevio.futureai.platform.phone.AndroidPhoneActionGateway
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.pm.PackageInfoCompat
import com.lanlevio.futureai.data.update.GitHubUpdateRepository
import com.lanlevio.futureai.data.update.UpdatePackageCleaner
import com.lanlevio.futureai.data.update.UpdateTransferProgress
import com.lanlevio.futureai.feature.update.UpdateRelease
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.chat.FileChatSessionsRepository
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.data.usage.FileUsageRepository
import com.lanlevio.futureai.feature.chat.ChatViewModel
import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.data.settings.AppPreferencesManager
import com.lanlevio.futureai.domain.settings.AppPreferences

/**
 * Name of the private preferences file that holds every KEY_UPDATE_* value below;
 * createUpdateRepository and updateInstallPrefs both open it in MODE_PRIVATE.
 */
private const val UPDATE_INSTALL_PREFS = "update_install_flow"
/**
 * Holds one of the INSTALL_PHASE_* ints. A missing key reads back as INSTALL_PHASE_NONE in
 * restoreUpdateInstallState.
 */
internal const val KEY_UPDATE_PHASE = "phase"
/**
 * No install is pending. clearPendingInstallPhase reaches this state by removing the key rather
 * than by writing 0.
 */
internal const val INSTALL_PHASE_NONE = 0
/**
 * Written by installDownloadedUpdate when the permission to install unknown apps is missing,
 * before the settings screen opens.
 */
internal const val INSTALL_PHASE_AUTHORIZATION = 1
/**
 * The system installer stage, stored under KEY_UPDATE_PHASE like the other phases.
 */
internal const val INSTALL_PHASE_SYSTEM_UI = 2
/**
 * Written by installDownloadedUpdate before any permission check, read back by
 * restoreUpdateInstallState, and removed only when clearDownloadedApk runs with clearPending.
 */
private const val KEY_UPDATE_PREVIOUS_CODE = "previous_version_code"
private const val KEY_UPDATE_PREVIOUS_TIME = "previous_last_update_time"
/**
 * Version of the recorded APK. Missing keys restore as 0 and null.
 */
private const val KEY_UPDATE_VERSION_CODE = "version_code"
private const val KEY_UPDATE_VERSION_NAME = "version_name"
/** + versionCode: the notes of a verified download, kept through its install for the what's-new page. */
private const val KEY_UPDATE_NOTES_PREFIX = "notes_"
/**
 * Absolute path and expected hash of the verified APK. restoreUpdateInstallState accepts the
 * record only when both are present and the path is still a file.
 */
private const val KEY_UPDATE_APK_PATH = "apk_path"
private const val KEY_UPDATE_APK_SHA256 = "apk_sha256"
private const val KEY_CONFIG_RESTART_PROCESS = "configuration_restart_process"
/**
 * The update manifest address (a string in UPDATE_INSTALL_PREFS). Unset or blank keeps the address
 * built into GitHubUpdateRepository; a run sets it to point the app at another update host.
 */
private const val KEY_UPDATE_MANIFEST_URL = "manifest_url"

/**
 * The app's one activity: creates the object graph and shows the root composable.
 */
class MainActivity : ComponentActivity() {
    /**
     * Each of these is assigned in onCreate. A read before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var secureStore: SecureValueStore
    internal lateinit var appPreferencesManager: AppPreferencesManager
    internal lateinit var settingsManager: AiSettingsManager
    internal lateinit var providerRegistry: AiProviderRegistry
    internal lateinit var usageRepository: FileUsageRepository
    internal lateinit var viewModel: ChatViewModel
    internal lateinit var promptLibraryStore: PromptLibraryStore
    internal lateinit var reputationStore: ReputationStore
    internal lateinit var arenaRepository: FileArenaRepository
    internal lateinit var arenaRunner: ArenaRunner
    internal lateinit var taskPlanSourceFactory: AiTaskPlanSourceFactory
    internal lateinit var phoneGateway: AndroidPhoneActionGateway
    internal lateinit var phoneNotifier: AndroidPhoneOperationNotifier
    /**
     * Compose state that starts with default preferences and is replaced by the stored ones in
     * onCreate. ChatViewModel reads it through a lambda, so each call sees the current value
     * rather than a copy taken at construction.
     */
    internal val appPreferences = mutableStateOf(AppPreferences())

    /** The process-wide parts (task engine, centre, health) live in the application. */
    internal val app: FutureAiApplication get() = application as FutureAiApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        secureStore = app.secureStore
        appPreferencesManager = app.appPreferencesManager
        // Loaded before the view model is built, so the view model's first read through its lambda
        // gets the stored preferences instead of the defaults.
        appPreferences.value = appPreferencesManager.load()
        settingsManager = app.settingsManager
        providerRegistry = app.providerRegistry
        // One instance is shared by the view model and the task-plan source factory, so both work
        // on the same usage_records.json.
        usageRepository = FileUsageRepository(File(filesDir, "usage_records.json"))
        viewModel = ChatViewModel(
            FileChatSessionsRepository(File(filesDir, "chat_sessions.json")),
            usageRepository,
            providerRegistry,
            settingsManager,
        ) { appPreferences.value }
        // Seeds the model choices from the profiles known when the activity is created.
        viewModel.setModelChoices(settingsManager.profiles())
        promptLibraryStore = PromptLibraryStore(secureStore)
        // System::currentTimeMillis is passed as the clock, so the store stamps entries with
        // wall-clock milliseconds.
        reputationStore = ReputationStore(FileReputationRepository(File(filesDir, "reputation.json")), System::currentTimeMillis)
        arenaRepository = FileArenaRepository(File(filesDir, "arena_sessions.json"))
        // ArenaRunner gets the same reputation store built above, so arena results and reputation
        // share one instance.
        arenaRunner = ArenaRunner(settingsManager, providerRegistry, arenaRepository, reputationStore)
        taskPlanSourceFactory = AiTaskPlanSourceFactory(settingsManager, providerRegistry, usageRepository)
        phoneGateway = AndroidPhoneActionGateway(applicationContext)
        phoneNotifier = AndroidPhoneOperationNotifier(applicationContext)
        // Composition starts only after every lateinit field above is set.
        setContent { FutureAiRoot(this) }
    }

    companion object {
        /** Rebuilds the activity history from the task engine, the repair records and the centre. */
        suspend fun refreshAudit(
            taskEngine: TaskEngine,
            repairRepository: FileRepairRepository,
            proactiveEngine: ProactiveEngine,
            auditEntries: MutableState<List<AuditEntry>>,
        ) {
            auditEntries.value = buildAuditEntries(taskEngine, repairRepository, proactiveEngine)
        }

        fun refreshUsage(
            scope: CoroutineScope,
            usageRepository: FileUsageRepository,
            usage: MutableState<UsageSnapshot>,
            settingsOperationMessage: MutableState<String>,
        ) = refreshUsageSnapshot(scope, usageRepository, usage, settingsOperationMessage)

        /** The prepared prompt-library JSON waiting for its export target. */
        fun readPendingPromptExport(state: MutableState<String?>): String = state.value ?: error("没有待导出的提示词")

        fun readCustomPrompts(state: MutableState<List<PromptTemplate>>): List<PromptTemplate> = state.value

        fun writeCustomPrompts(state: MutableState<List<PromptTemplate>>, value: List<PromptTemplate>) {
            state.value = value
        }
    }

    /** The installed versionCode of this app. */
    fun readInstalledVersionCode(): Int =
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()

    /** When this app was last installed or updated (PackageInfo.lastUpdateTime). */
    fun readInstalledLastUpdateTime(): Long = packageManager.getPackageInfo(packageName, 0).lastUpdateTime

    /**
     * An update repository for the installed version. This build has no internal-dev variant, so
     * it checks the formal channel; the manifest address comes from KEY_UPDATE_MANIFEST_URL when set.
     */
    fun createUpdateRepository(): GitHubUpdateRepository {
        // PackageInfo.versionName may be null; orEmpty turns that into an empty name.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        val versionCode = readInstalledVersionCode()
        // Read again on each call, so a changed manifest address takes effect the next time a
        // repository is created.
        val manifestUrl = getSharedPreferences(UPDATE_INSTALL_PREFS, MODE_PRIVATE)
            .getString(KEY_UPDATE_MANIFEST_URL, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Two constructor calls keep the constructor's own default manifestUrl in force when
        // nothing is stored.
        return if (manifestUrl == null) {
            GitHubUpdateRepository(versionName, versionCode, isInternalBuild = false)
        } else {
            GitHubUpdateRepository(versionName, versionCode, isInternalBuild = false, manifestUrl = manifestUrl)
        }
    }
}



/** The preferences that hold the install flow across the installer and process restarts. */
internal fun MainActivity.updateInstallPrefs(): SharedPreferences =
    getSharedPreferences(UPDATE_INSTALL_PREFS, android.content.Context.MODE_PRIVATE)

/** The release notes of the verified download of [versionCode]; empty when none was downloaded. */
internal fun SharedPreferences.downloadedReleaseNotes(versionCode: Int): String =
    getString(KEY_UPDATE_NOTES_PREFIX + versionCode, null).orEmpty()

/** Ends a pending install: the phase goes back to none, in memory and on disk. */
internal fun clearPendingInstallPhase(installPrefs: SharedPreferences, installPhase: MutableState<Int>) {
    // The in-memory phase is reset first. commit() writes synchronously, so the removal is on disk
    // before the caller goes on.
    installPhase.value = INSTALL_PHASE_NONE
    installPrefs.edit().remove(KEY_UPDATE_PHASE).commit()
}

/**
 * Without JvmName this extension would compile to the same JVM signature, (SharedPreferences,
 * MutableState), as the top-level function above and clash with it.
 */
@JvmName("clearPendingInstallPhaseIn")
internal fun SharedPreferences.clearPendingInstallPhase(installPhase: MutableState<Int>) =
    clearPendingInstallPhase(this, installPhase)

/**
 * Forgets the downloaded APK: the states are reset and its record removed. deleteFiles also deletes
 * the APK and its .part file; clearPending also removes the phase and the values recorded before
 * the installer.
 */
internal fun clearDownloadedApk(
    installPrefs: SharedPreferences,
    downloadedApkPath: MutableState<String?>,
    downloadedApkSha256: MutableState<String?>,
    downloadedVersionName: MutableState<String?>,
    downloadedVersionCode: MutableState<Int>,
    downloadProgress: MutableState<Int?>,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
    deleteFiles: Boolean = false,
    clearPending: Boolean = false,
) {
    // The path is read before the states are cleared below. Deleting after the reset would find
    // null and leave both files on disk.
    if (deleteFiles) {
        downloadedApkPath.value?.let { path ->
            File(path).delete()
            // delete() returns false when a file does not exist, so a missing .part file is not an
            // error.
            File("$path.part").delete()
        }
    }
    downloadedApkPath.value = null
    downloadedApkSha256.value = null
    downloadedVersionName.value = null
    // 0 means that no version is downloaded, the same default that restoreUpdateInstallState reads
    // for a missing key.
    downloadedVersionCode.value = 0
    downloadProgress.value = null
    downloadTransfer.value = null
    // Only the APK record keys are removed unless clearPending is set. The notes stored under
    // KEY_UPDATE_NOTES_PREFIX are not removed here, so the what's-new page can still read them.
    installPrefs.edit().apply {
        remove(KEY_UPDATE_APK_PATH)
        remove(KEY_UPDATE_APK_SHA256)
        remove(KEY_UPDATE_VERSION_NAME)
        remove(KEY_UPDATE_VERSION_CODE)
        if (clearPending) {
            remove(KEY_UPDATE_PHASE)
            remove(KEY_UPDATE_PREVIOUS_CODE)
            remove(KEY_UPDATE_PREVIOUS_TIME)
        }
    }.commit()
}

/**
 * The extension form passes no deleteFiles, so the default false applies and it never deletes the
 * APK or its .part file. JvmName avoids the same signature clash as clearPendingInstallPhaseIn.
 */
@JvmName("clearDownloadedApkRecord")
internal fun SharedPreferences.clearDownloadedApk(
    downloadedApkPath: MutableState<String?>,
    downloadedApkSha256: MutableState<String?>,
    downloadedVersionName: MutableState<String?>,
    downloadedVersionCode: MutableState<Int>,
    downloadProgress: MutableState<Int?>,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
    clearPending: Boolean = false,
) = clearDownloadedApk(
    installPrefs = this,
    downloadedApkPath = downloadedApkPath,
    downloadedApkSha256 = downloadedApkSha256,
    downloadedVersionName = downloadedVersionName,
    downloadedVersionCode = downloadedVersionCode,
    downloadProgress = downloadProgress,
    downloadTransfer = downloadTransfer,
    clearPending = clearPending,
)

/**
 * Reads the install flow saved before a process restart back into the root's states. A recorded
 * APK that still exists shows as ready to install (progress 100, no transfer).
 */
internal fun restoreUpdateInstallState(
    installPrefs: SharedPreferences,
    installPhase: MutableState<Int>,
    downloadedApkPath: MutableState<String?>,
    downloadedApkSha256: MutableState<String?>,
    downloadedVersionName: MutableState<String?>,
    downloadedVersionCode: MutableState<Int>,
    previousVersionCode: MutableState<Int>,
    previousLastUpdateTime: MutableState<Long>,
    downloadProgress: MutableState<Int?>,
) {
    // Phase and previous-version values are restored whether or not the APK record survived.
    installPhase.value = installPrefs.getInt(KEY_UPDATE_PHASE, INSTALL_PHASE_NONE)
    previousVersionCode.value = installPrefs.getInt(KEY_UPDATE_PREVIOUS_CODE, 0)
    previousLastUpdateTime.value = installPrefs.getLong(KEY_UPDATE_PREVIOUS_TIME, 0L)
    val path = installPrefs.getString(KEY_UPDATE_APK_PATH, null)
    val sha256 = installPrefs.getString(KEY_UPDATE_APK_SHA256, null)
    // Both strings must exist and the path must still be a regular file. Otherwise the download
    // states are left as they were, and the stored keys stay in the preferences.
    if (path != null && sha256 != null && File(path).isFile) {
        downloadedApkPath.value = path
        downloadedApkSha256.value = sha256
        downloadedVersionName.value = installPrefs.getString(KEY_UPDATE_VERSION_NAME, null)
        downloadedVersionCode.value = installPrefs.getInt(KEY_UPDATE_VERSION_CODE, 0)
        downloadProgress.value = 100
    }
}

/**
 * The download job: fetches and verifies the release's APK with progress, then records it under
 * the KEY_UPDATE_* keys and removes other update files. On failure the progress is cleared and the
 * message tells why; a partial file is kept so a new download resumes it.
 */
internal fun startUpdateDownload(
    composeScope: CoroutineScope,
    activity: MainActivity,
    release: UpdateRelease,
    installPrefs: SharedPreferences,
    updateRepository: MutableState<GitHubUpdateRepository>,
    updateMessage: MutableState<String?>,
    downloadProgress: MutableState<Int?>,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
    downloadedApkPath: MutableState<String?>,
    downloadedApkSha256: MutableState<String?>,
    downloadedVersionName: MutableState<String?>,
    downloadedVersionCode: MutableState<Int>,
): Job = composeScope.launch {
    // A release without an APK entry or without its hash stops here, before any progress is shown.
    val sha256 = release.apk?.sha256
    if (sha256 == null) {
        updateMessage.value = "该版本没有可验证的 APK"
        return@launch
    }
    // Progress 0 with a cleared transfer shows the download as started before the first report
    // arrives.
    downloadProgress.value = 0
    downloadTransfer.value = null
    updateMessage.value = "正在下载 APK…"
    try {
        val apk = updateRepository.value.downloadAndVerify(activity, release) { transfer ->
            // Reports come from the IO thread; none is shown once the job was cancelled.
            if (isActive) updateDownloadProgress(transfer, downloadTransfer, downloadProgress, updateMessage)
        }
        // The record is committed before the states change, so restoreUpdateInstallState can still
        // read it if the process dies right after. The notes go under their own version key, e.g.
        // versionCode 42 gives the key notes_42, which downloadedReleaseNotes(42) reads.
        installPrefs.edit()
            .putString(KEY_UPDATE_APK_PATH, apk.absolutePath)
            .putString(KEY_UPDATE_APK_SHA256, sha256)
            .putString(KEY_UPDATE_VERSION_NAME, release.versionName)
            .putInt(KEY_UPDATE_VERSION_CODE, release.versionCode)
            .putString(KEY_UPDATE_NOTES_PREFIX + release.versionCode, release.notes)
            .commit()
        downloadedApkPath.value = apk.absolutePath
        downloadedApkSha256.value = sha256
        downloadedVersionName.value = release.versionName
        downloadedVersionCode.value = release.versionCode
        downloadTransfer.value = null
        downloadProgress.value = 100
        updateMessage.value = "APK 已完成 SHA-256 与签名校验，可以安装。"
        // Runs last, on Dispatchers.IO, and only after the record and the states show the verified
        // APK.
        withContext(Dispatchers.IO) { UpdatePackageCleaner.clean(activity.applicationContext, apk) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        downloadTransfer.value = null
        downloadProgress.value = null
        // An exception without a message falls back to a generic retry text.
        updateMessage.value = error.message ?: "APK 下载失败，请重试"
    }
}

/** Cancels the download job and deletes what it left, unless a verified APK is recorded. */
internal fun cancelUpdateDownload(
    composeScope: CoroutineScope,
    activity: MainActivity,
    downloadJob: MutableState<Job?>,
    downloadedApkPath: MutableState<String?>,
    downloadProgress: MutableState<Int?>,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
    updateMessage: MutableState<String?>,
) {
    // Cancellation is cooperative. The progress lambda in startUpdateDownload checks isActive, so
    // a late report does not repaint the progress after this point.
    downloadJob.value?.cancel()
    downloadJob.value = null
    downloadTransfer.value = null
    // When a verified APK is already recorded, the bar stays at 100 so the APK remains
    // installable; otherwise the progress is cleared.
    downloadProgress.value = if (downloadedApkPath.value != null) 100 else null
    updateMessage.value = "已取消下载"
    // The cleanup is launched on composeScope, so this function returns at once and the cleanup
    // reads the path state when it runs.
    composeScope.launch { cleanDownloadedApk(activity, downloadedApkPath) }
}

/**
 * The install action. The installed version is recorded first, so the return from the installer can
 * tell whether the update went in. Without permission to install unknown apps the flow waits in the
 * authorization phase and opens that setting; InstallPhaseResumer continues when the user comes back.
 */
internal fun installDownloadedUpdate(
    composeScope: CoroutineScope,
    activity: MainActivity,
    installPrefs: SharedPreferences,
    installPhase: MutableState<Int>,
    installAuthorizationRequired: MutableState<Boolean>,
    previousVersionCode: MutableState<Int>,
    previousLastUpdateTime: MutableState<Long>,
    updateMessage: MutableState<String?>,
    downloadProgress: MutableState<Int?>,
    installerResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    updateRepository: MutableState<GitHubUpdateRepository>,
    downloadedApkPath: MutableState<String?>,
    downloadedApkSha256: MutableState<String?>,
    downloadedVersionName: MutableState<String?>,
    downloadedVersionCode: MutableState<Int>,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
) {
    // runCatching turns a failed package lookup into 0 or 0L instead of aborting the install.
    previousVersionCode.value = runCatching { activity.readInstalledVersionCode() }.getOrDefault(0)
    previousLastUpdateTime.value = runCatching { activity.readInstalledLastUpdateTime() }.getOrDefault(0L)
    // Committed before the permission check, so the values are on disk even when the flow leaves
    // for settings and the process restarts.
    installPrefs.edit()
        .putInt(KEY_UPDATE_PREVIOUS_CODE, previousVersionCode.value)
        .putLong(KEY_UPDATE_PREVIOUS_TIME, previousLastUpdateTime.value)
        .commit()
    // Before Android O (API 26) there is no per-app grant to install unknown apps, so
    // canRequestPackageInstalls is only asked on O and later.
    val canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()
    installAuthorizationRequired.value = !canInstall
    if (!canInstall) {
        installPhase.value = INSTALL_PHASE_AUTHORIZATION
        // The phase is saved before leaving for settings, so the return can be recognised even
        // after the process restarts.
        installPrefs.edit().putInt(KEY_UPDATE_PHASE, INSTALL_PHASE_AUTHORIZATION).commit()
        updateMessage.value = "请允许安装未知应用；授权后返回将自动继续安装。"
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
        } catch (_: ActivityNotFoundException) {
            updateMessage.value = "无法打开安装授权设置，请在系统设置中允许本应用安装未知应用。"
        }
        return
    }
    // With the permission in place the flow goes straight on to the installer.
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
}

/** Starts the verified installer for the recorded APK from non-suspending code. */
internal fun launchVerifiedInstaller(
    composeScope: CoroutineScope,
    installPrefs: SharedPreferences,
    installPhase: MutableState<Int>,
    updateMessage: MutableState<String?>,
    downloadProgress: MutableState<Int?>,
    activity: MainActivity,
    installerResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    updateRepository: MutableState<GitHubUpdateRepository>,
    downloadedApkPath: MutableState<String?>,
    downloadedApkSha256: MutableState<String?>,
    downloadedVersionName: MutableState<String?>,
    downloadedVersionCode: MutableState<Int>,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
) {
    val path = downloadedApkPath.value
    val sha256 = downloadedApkSha256.value
    // A missing path or hash also resets the phase, so the flow is not left pending with nothing
    // to install.
    if (path == null || sha256 == null) {
        clearPendingInstallPhase(installPrefs, installPhase)
        updateMessage.value = "没有已校验的 APK，请先下载更新"
        return
    }
    // The overload that takes apk and expectedSha256 runs in a coroutine on composeScope, so this
    // function returns before the installer work starts.
    composeScope.launch {
        launchVerifiedInstaller(
            activity = activity,
            apk = File(path),
            expectedSha256 = sha256,
            installPrefs = installPrefs,
            installerResultLauncher = installerResultLauncher,
            updateRepository = updateRepository,
            installPhase = installPhase,
            downloadedApkPath = downloadedApkPath,
            downloadedApkSha256 = downloadedApkSha256,
            downloadedVersionName = downloadedVersionName,
            downloadedVersionCode = downloadedVersionCode,
            downloadProgress = downloadProgress,
            downloadTransfer = downloadTransfer,
            updateMessage = updateMessage,
        )
    }
}
