/*
 * Builds the app's single Compose root: it reads stored preferences, profiles and update-install
 * state once, keeps every page's data in remembered state, and passes that state plus callbacks
 * into the feature screens. Which page is on top comes from a set of boolean flags that rootScreen
 * ranks; rootBackTargetOf works out, on copies, where back would lead, and the predictive-back
 * handler and pageMotionState animate between them. The pages are drawn only once the splash
 * reveals them. Onboarding replaces them while no profile can route. Update download, install and
 * the what's-new page share state that an ON_RESUME observer and one-shot effects pick up again.
 */
package com.lanlevio.futureai

import android.content.Context
import androidx.activity.compose.PredictiveBackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanlevio.futureai.data.chat.PromptLibraryStore
import com.lanlevio.futureai.data.chat.SystemInstructionLibraryStore
import com.lanlevio.futureai.data.reputation.TaskReputationBridge
import com.lanlevio.futureai.data.update.UpdateTransferProgress
import com.lanlevio.futureai.data.settings.chatConfig
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.health.HealthIssue
import com.lanlevio.futureai.domain.health.HealthReport
import com.lanlevio.futureai.domain.health.RepairRecord
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.reputation.ReputationView
import com.lanlevio.futureai.domain.task.PhoneDeviceStatus
import com.lanlevio.futureai.domain.task.toTaskEnginePolicy
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import com.lanlevio.futureai.feature.arena.ArenaScreen
import com.lanlevio.futureai.feature.audit.AuditEntry
import com.lanlevio.futureai.feature.audit.AuditScreen
import com.lanlevio.futureai.feature.audit.auditDocument
import com.lanlevio.futureai.feature.chat.ChatScreen
import com.lanlevio.futureai.feature.health.HealthScreen
import com.lanlevio.futureai.feature.link.GatherLinkScreen
import com.lanlevio.futureai.feature.onboarding.OnboardingScreen
import com.lanlevio.futureai.feature.phone.PhoneOperationsScreen
import com.lanlevio.futureai.feature.proactive.NotificationCenterScreen
import com.lanlevio.futureai.feature.settings.FullSettingsCenter
import com.lanlevio.futureai.feature.task.TaskCenterScreen
import com.lanlevio.futureai.feature.update.StartupUpdateCheck
import com.lanlevio.futureai.feature.update.UpdateCheckGate
import com.lanlevio.futureai.feature.update.UpdateCheckResult
import com.lanlevio.futureai.feature.update.UpdatePromptDialog
import com.lanlevio.futureai.feature.update.UpdatePromptState
import com.lanlevio.futureai.feature.update.UpdateRelease
import com.lanlevio.futureai.feature.update.UpdateLaunch
import com.lanlevio.futureai.feature.update.UpdateSection
import com.lanlevio.futureai.feature.update.UpdateWelcome
import com.lanlevio.futureai.feature.update.localizedReleaseNotes
import com.lanlevio.futureai.feature.update.shouldShowUpdateWelcome
import com.lanlevio.futureai.platform.link.LocalGatherLinkSession
import com.lanlevio.futureai.ui.components.GatherIconButton
import com.lanlevio.futureai.ui.launch.ConixLaunchV5
import com.lanlevio.futureai.ui.launch.FirstRunCompletionTransition
import com.lanlevio.futureai.ui.launch.firstRunInterfaceReveal
import com.lanlevio.futureai.ui.liquid.AmbientBackdrop
import com.lanlevio.futureai.ui.liquid.GatherLiquidTheme
import com.lanlevio.futureai.ui.liquid.GlassRenderPrefs
import com.lanlevio.futureai.ui.liquid.LinearNavigationMotion
import com.lanlevio.futureai.ui.liquid.LocalPageBackOriginReporter
import com.lanlevio.futureai.ui.liquid.LocalPageOriginReporter
import com.lanlevio.futureai.ui.liquid.LocalPanelBoundsProvider
import com.lanlevio.futureai.ui.liquid.LocalPanelBoundsReporter
import com.lanlevio.futureai.ui.liquid.LocalPanelOriginProvider
import com.lanlevio.futureai.ui.liquid.PageOriginTracker
import com.lanlevio.futureai.ui.liquid.gatherPageTransition
import com.lanlevio.futureai.ui.liquid.trackPageOrigins
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returned to onboarding as its error text, and shown in settings, when settingsManager.save
 * reports StorageError; both save paths use this one message.
 */
private const val STORAGE_ERROR_MESSAGE = "保存失败：无法写入加密存储"

/** SharedPreferences of the link page; [KEY_LINK_BIND_ADDRESS] sets the address it listens on. */
private const val LINK_PREFS = "gather_link"
/**
 * Read once, when linkSession is first remembered; a null value is handed to
 * LocalGatherLinkSession unchanged.
 */
private const val KEY_LINK_BIND_ADDRESS = "bind_address"

/**
 * SharedPreferences where a run points the onboarding presets' fixed hosts at this machine: a base
 * URL set under [KEY_PRESET_BASE_URL] replaces the chosen preset's.
 */
private const val AI_ENDPOINT_PREFS = "ai_endpoints"
/**
 * Read once inside the onboarding branch; when absent, staged leaves the tested and saved
 * connection as the user entered it.
 */
private const val KEY_PRESET_BASE_URL = "preset_base_url"

/** SharedPreferences holding the version whose what's-new page was seen (SeenVersionMarker). */
private const val VERSION_PREFS = "app_version"
/**
 * Stored on what's-new Continue and read back, with -1 as the absent default, when
 * firstUpdateLaunch is computed.
 */
internal const val KEY_SEEN_VERSION_CODE = "seen_version_code"

/**
 * The root: the theme from AppPreferences, the splash while it plays, onboarding while no profile
 * is usable, then the chat page with the root pages (settings, centre, health, tasks, phone,
 * arena, audit, link) above it.
 */
@Composable
internal fun FutureAiRoot(activity: MainActivity) {
    // The activity owns every long-lived object; this composable only wires them together and
    // holds UI state.
    val app = activity.app
    val appPreferences = activity.appPreferences
    // One read per recomposition; handlers below copy this value, save the copy and assign it back
    // to appPreferences, so pages see the change on the next pass.
    val prefs = appPreferences.value
    val settingsManager = activity.settingsManager
    val registry = activity.providerRegistry
    val viewModel = activity.viewModel
    // Coroutines launched here end when FutureAiRoot leaves the composition, so a picker callback
    // or a download that is still running is cancelled with it.
    val composeScope = rememberCoroutineScope()
    // One tracker is shared by the trackPageOrigins modifier, the composition locals and
    // collectRootBack, so a back gesture can start from where the page was opened.
    val pageOriginTracker = remember { PageOriginTracker() }

    // Root pages.
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val showCenter = rememberSaveable { mutableStateOf(false) }
    val showHealth = rememberSaveable { mutableStateOf(false) }
    // Set when the notification centre is opened from health, so closing the centre goes back to
    // health rather than to chat.
    val notificationReturnToHealth = rememberSaveable { mutableStateOf(false) }
    val showTaskCenter = rememberSaveable { mutableStateOf(false) }
    // Set when the task centre is opened from the phone page, so closing tasks returns to phone.
    val taskReturnToPhone = rememberSaveable { mutableStateOf(false) }
    val showPhoneOperations = rememberSaveable { mutableStateOf(false) }
    val showArena = rememberSaveable { mutableStateOf(false) }
    val showAudit = rememberSaveable { mutableStateOf(false) }
    val showLink = rememberSaveable { mutableStateOf(false) }
    // A counter rather than a flag: a nonzero value asks settings to open its update section, and
    // onUpdatesRequestHandled sets it back to 0.
    val openUpdatesRequest = rememberSaveable { mutableStateOf(0) }

    // Profiles and settings.
    val profiles = remember { mutableStateOf(settingsManager.profiles()) }
    val settings = remember { mutableStateOf(settingsManager.load()) }
    // Decides between onboarding and the pages. It is recomputed after each save, delete or model
    // load that changes profiles.
    val isAiConfigured = remember { mutableStateOf(profiles.value.any { it.isAvailableForRouting }) }
    val modelsLoading = remember { mutableStateOf(false) }
    val settingsMessage = remember { mutableStateOf<String?>(null) }
    val settingsMessageIsError = remember { mutableStateOf(false) }
    // An empty string means no operation message.
    val settingsOperationMessage = remember { mutableStateOf("") }
    val cacheBytes = remember { mutableStateOf(0L) }
    val usage = remember { mutableStateOf(UsageSnapshot()) }
    val auditEntries = remember { mutableStateOf<List<AuditEntry>>(emptyList()) }
    val customPrompts = remember { mutableStateOf(activity.promptLibraryStore.load()) }
    // Holds the text between launching the CreateDocument picker and its callback. Audit export
    // and chat-session export both use it, so only the most recent one is written.
    val pendingExport = remember { mutableStateOf("") }
    // Filled just before the prompt-export picker opens, and read by exportPromptDocument when a
    // destination is chosen.
    val pendingPromptExport = remember { mutableStateOf<String?>(null) }

    // Health, centre and arena.
    val latestReport = remember { mutableStateOf<HealthReport?>(null) }
    val repairRecords = remember { mutableStateOf<List<RepairRecord>>(emptyList()) }
    val healthIssues = remember { mutableStateOf<List<HealthIssue>>(emptyList()) }
    val centerEvents = remember { mutableStateOf<List<ProactiveEvent>>(emptyList()) }
    // Id of the health check being repaired, or null when none is running.
    val repairingCheckId = remember { mutableStateOf<String?>(null) }
    val arenaSessions = remember { mutableStateOf<List<ArenaSession>>(emptyList()) }
    val reputationViews = remember { mutableStateOf<List<ReputationView>>(emptyList()) }
    val arenaRunning = remember { mutableStateOf(false) }
    // A plain set, not state: changing it does not recompose. It carries between task-list
    // emissions, through emitTaskEvents, which finished tasks have already been handled.
    val seenFinishedTasks = remember { mutableSetOf<String>() }
    val reputationBridge = remember { TaskReputationBridge(activity.reputationStore) }

    // Update.
    val installPrefs = remember { activity.updateInstallPrefs() }
    val updateRepository = remember { mutableStateOf(activity.createUpdateRepository()) }
    val updateResult = remember { mutableStateOf<UpdateCheckResult?>(null) }
    val updatePrompt = remember { mutableStateOf<UpdatePromptState?>(null) }
    val updateChecking = remember { mutableStateOf(false) }
    val updateMessage = remember { mutableStateOf<String?>(null) }
    val downloadProgress = remember { mutableStateOf<Int?>(null) }
    val downloadTransfer = remember { mutableStateOf<UpdateTransferProgress?>(null) }
    // Kept so that cancelUpdateDownload can reach the running download.
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    val installPhase = remember { mutableStateOf(INSTALL_PHASE_NONE) }
    val installAuthorizationRequired = remember { mutableStateOf(false) }
    val downloadedApkPath = remember { mutableStateOf<String?>(null) }
    val downloadedApkSha256 = remember { mutableStateOf<String?>(null) }
    val downloadedVersionName = remember { mutableStateOf<String?>(null) }
    val downloadedVersionCode = remember { mutableStateOf(0) }
    val previousVersionCode = remember { mutableStateOf(0) }
    val previousLastUpdateTime = remember { mutableStateOf(0L) }
    val updateCheckGate = remember { UpdateCheckGate() }
    val startupUpdateCheck = remember { StartupUpdateCheck() }
    // The result callback is empty. What happens after the system installer returns is handled by
    // the ON_RESUME observer, through resumer.
    val installerResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // Used only to run the restore once per entry into the composition, before resumer and the
    // effects read these states; the returned value is ignored.
    remember {
        restoreUpdateInstallState(
            installPrefs, installPhase, downloadedApkPath, downloadedApkSha256, downloadedVersionName,
            downloadedVersionCode, previousVersionCode, previousLastUpdateTime, downloadProgress,
        )
    }
    // Rebuilt on each recomposition. It is shared by resumer and by UpdateSection's check button.
    val checkUpdates = {
        checkForUpdatesAction(
            composeScope, updateCheckGate, updateRepository, updateResult, app.proactiveEngine,
            updatePrompt, centerEvents, updateChecking,
        )
    }
    // Stores the job returned by startUpdateDownload, replacing any earlier one, so that cancel
    // acts on the latest download.
    val startDownload = { release: UpdateRelease ->
        downloadJob.value = startUpdateDownload(
            composeScope, activity, release, installPrefs, updateRepository, updateMessage, downloadProgress,
            downloadTransfer, downloadedApkPath, downloadedApkSha256, downloadedVersionName, downloadedVersionCode,
        )
    }
    // Not remembered, so a new instance is built on every recomposition and reaches the lifecycle
    // observer below through the effect's key.
    val resumer = InstallPhaseResumer(
        startupUpdateCheck, checkUpdates, activity, installPhase, appPreferences, showSettings,
        installAuthorizationRequired, composeScope, installPrefs, updateMessage, downloadProgress,
        installerResultLauncher, updateRepository, downloadedApkPath, downloadedApkSha256, downloadedVersionName,
        downloadedVersionCode, downloadTransfer, previousVersionCode, previousLastUpdateTime,
    )
    // After an update: the updated splash and the what's-new page, once per version.
    val versionPrefs = remember { activity.getSharedPreferences(VERSION_PREFS, Context.MODE_PRIVATE) }
    // Together with packageInfo, read once per composition entry: the what's-new decision, the
    // splash version and the seen-version write all use these values.
    val installedVersionCode = remember { activity.readInstalledVersionCode() }
    // Read once: the what's-new check and the version shown by the updated splash and page.
    val packageInfo = remember { activity.packageManager.getPackageInfo(activity.packageName, 0) }
    // Computed once. A stored seen code below 0, including the -1 default, is passed as null,
    // meaning no version has been marked as seen.
    val firstUpdateLaunch = remember {
        shouldShowUpdateWelcome(
            firstRun = !prefs.onboardingDone,
            seenCode = versionPrefs.getInt(KEY_SEEN_VERSION_CODE, -1).takeIf { it >= 0 },
            currentCode = installedVersionCode,
            firstInstall = packageInfo.firstInstallTime,
            lastUpdate = packageInfo.lastUpdateTime,
        )
    }
    // Saveable, so once Continue hides the page it stays hidden across rotation; it starts from
    // the one-time firstUpdateLaunch.
    var showWhatsNew by rememberSaveable { mutableStateOf(firstUpdateLaunch) }
    // Runs once per entry: it first invokes the seen-version marker built from the same inputs,
    // then removes any downloaded APK held in downloadedApkPath.
    LaunchedEffect(Unit) {
        SeenVersionMarker(firstUpdateLaunch, versionPrefs, installedVersionCode)()
        cleanDownloadedApk(activity, downloadedApkPath)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on resumer, so when a different resumer arrives the old observer is removed and a new
    // one is added. Each ON_RESUME then calls the current resumer.
    DisposableEffect(lifecycleOwner, resumer) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumer() }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Documents: session export, prompt import and export, activity-history export.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) composeScope.launch { exportDocument(activity, uri, pendingExport, viewModel) }
    }
    // Runs the import on composeScope. The store and customPrompts are passed so the library state
    // can be updated from what was imported.
    val promptImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            composeScope.launch {
                importPromptDocument(activity, uri, viewModel, activity.promptLibraryStore, customPrompts)
            }
        }
    }
    val promptExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) composeScope.launch { exportPromptDocument(activity, uri, pendingPromptExport, viewModel) }
    }

    // The chat page: attachments, read aloud, the instruction template library.
    val attachmentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Reading the picked files runs on the IO dispatcher. A failure switches back to Main
            // for the notice, which shows at most 120 characters of the error message, or a fixed
            // fallback when the message is null.
            composeScope.launch(Dispatchers.IO) {
                runCatching { importAndAddAttachments(activity, uris, viewModel) }.onFailure { error ->
                    withContext(Dispatchers.Main) { viewModel.showNotice("附件导入失败：" + (error.message ?: "无法读取所选文件").take(120)) }
                }
            }
        }
    }
    // An empty string means nothing is being read aloud. ChatScreen receives null in that case
    // through ifEmpty.
    val speakingMessageKey = remember { mutableStateOf("") }
    val textToSpeech = rememberChatTextToSpeech(activity, speakingMessageKey)
    val instructionLibrary = remember { SystemInstructionLibraryStore(activity.secureStore) }

    // Created once with the stored bind address, which may be null. A later change to that
    // preference is not seen until the composition is entered again.
    val linkSession = remember {
        val bindAddress = activity.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE).getString(KEY_LINK_BIND_ADDRESS, null)
        LocalGatherLinkSession(activity.applicationContext, bindAddress)
    }
    // The value is null until the producer sets it, so the phone page can open before the status
    // arrives.
    val preloadedPhoneStatus by produceState<PhoneDeviceStatus?>(null) { producePreloadedPhoneStatus(activity.phoneGateway) }

    // Keyed on Unit: the proactive startup work runs once per entry into the composition.
    LaunchedEffect(Unit) {
        proactiveStartupEffect(app.proactiveEngine, app.taskEngine, activity.appPreferencesManager, centerEvents)
    }
    // Each emission of the task list triggers emitTaskEvents. The emitted value is unused, and the
    // engine is read again instead.
    LaunchedEffect(app.taskEngine) {
        app.taskEngine.tasks.collect {
            emitTaskEvents(app.taskEngine, seenFinishedTasks, reputationBridge, app.proactiveEngine, centerEvents)
        }
    }
    // Keyed on the flag value, so this runs both when settings opens and when it closes. Both
    // helpers receive showSettings and can check which case applies.
    LaunchedEffect(showSettings.value) {
        activity.cacheSizeEffect(showSettings, cacheBytes)
        refreshSettingsData(
            showSettings, app.taskEngine, app.repairRepository, app.proactiveEngine, auditEntries, composeScope,
            activity.usageRepository, usage, settingsOperationMessage,
        )
    }
    // A failed refresh is swallowed by runCatching, and the audit page keeps the entries it
    // already had.
    LaunchedEffect(showAudit.value) {
        if (showAudit.value) runCatching { MainActivity.refreshAudit(app.taskEngine, app.repairRepository, app.proactiveEngine, auditEntries) }
    }
    // Sessions and reputations are reloaded each time the arena page opens, not while it stays
    // open.
    LaunchedEffect(showArena.value) {
        if (showArena.value) loadArenaSessions(activity.arenaRepository, activity.reputationStore, arenaSessions, reputationViews)
    }
    // The health page and the notification centre share this one refresh, which fills the report,
    // repairs, issues, events and arena data. It runs when either of them opens.
    LaunchedEffect(showHealth.value, showCenter.value) {
        if (showHealth.value || showCenter.value) {
            refreshAllState(
                app.healthMonitor, app.repairRepository, app.proactiveEngine, activity.reputationStore,
                activity.arenaRepository, latestReport, repairRecords, healthIssues, centerEvents, reputationViews,
                arenaSessions,
            )
        }
    }

    // Which page shows, and where back from it leads.
    val screen = rootScreen(
        showCenter.value, showTaskCenter.value, showHealth.value, showPhoneOperations.value, showArena.value,
        showAudit.value, showLink.value, showSettings.value,
    )
    // Null on chat, which turns off the predictive-back handler so the system handles back.
    // Example: with settings and health both open, screen is "health", and the target is what
    // rootScreen gives after closeRootPage runs on copies of the flags.
    val rootBackTarget = if (screen == "chat") null else rootBackTargetOf(
        showCenter, notificationReturnToHealth, showHealth, showTaskCenter, taskReturnToPhone, showPhoneOperations,
        showSettings, openUpdatesRequest, showArena, showAudit, showLink,
    )
    // When animations are turned off, reduced motion is passed to the theme, the page transitions,
    // the splash and the first-run hand-off.
    val reducedMotion = !prefs.animationsEnabled
    // Starts at "chat" and is driven by screen names. The AnimatedContent below follows this
    // state, not screen directly.
    val pageMotionState = remember { SeekableTransitionState("chat") }
    val rootSceneMillis = LinearNavigationMotion.PAGE_MILLIS
    // These four states are shared by PredictiveBackReset and collectRootBack: a generation
    // counter, a pending rollback job, whether a gesture is in progress, and the point the page
    // shrinks toward.
    val predictiveBackGeneration = remember { mutableStateOf(0) }
    val predictiveBackRollback = remember { mutableStateOf<Job?>(null) }
    val predictiveBackActive = remember { mutableStateOf(false) }
    val predictiveBackOrigin = remember { mutableStateOf(TransformOrigin.Center) }
    // Within this file pageMotionState is handed only to this reset and to collectRootBack, so
    // this effect is what moves the visible page to a newly chosen screen.
    LaunchedEffect(screen) {
        PredictiveBackReset(
            pageMotionState, screen, reducedMotion, rootSceneMillis, predictiveBackGeneration,
            predictiveBackRollback, predictiveBackActive,
        )()
    }
    // The flags are passed so collectRootBack can close the current page itself, using
    // rootBackTarget as the expected destination while the gesture progresses.
    PredictiveBackHandler(enabled = rootBackTarget != null) { progress ->
        collectRootBack(
            progress, rootBackTarget, screen, reducedMotion, pageMotionState, rootSceneMillis, composeScope,
            predictiveBackGeneration, predictiveBackRollback, pageOriginTracker, predictiveBackActive,
            predictiveBackOrigin, showCenter, notificationReturnToHealth, showHealth, showTaskCenter,
            taskReturnToPhone, showPhoneOperations, showSettings, openUpdatesRequest, showArena, showAudit, showLink,
        )
    }

    // The theme is built from the prefs read on this pass, so saving preferences restyles the
    // whole tree.
    GatherLiquidTheme(
        visualTheme = prefs.visualTheme,
        accentColor = prefs.accentColor,
        fontScale = prefs.fontScale,
        glassPrefs = GlassRenderPrefs(
            intensity = prefs.glassIntensity,
            frostedGlass = prefs.frostedGlass,
            lowPerformance = prefs.lowPerformanceMode,
            reduceMotion = reducedMotion,
        ),
        language = prefs.language,
    ) {
        // The splash plays once per activity start when enabled; the pages are composed under it
        // once it reveals them.
        var splashDone by rememberSaveable { mutableStateOf(!prefs.startupAnimationEnabled) }
        var revealed by rememberSaveable { mutableStateOf(!prefs.startupAnimationEnabled) }
        // The "Hello" hand-off after onboarding, and how far it has revealed the main page.
        var firstRunActive by rememberSaveable { mutableStateOf(false) }
        var firstRunReveal by remember { mutableStateOf(1f) }
        // Every page reads the shared tracker through these locals, which is how opening and
        // closing origins reach the page transition.
        CompositionLocalProvider(
            LocalPageOriginReporter provides pageOriginReporter(pageOriginTracker),
            LocalPageBackOriginReporter provides pageBackOriginReporter(pageOriginTracker),
            LocalPanelOriginProvider provides recentPointerSource(pageOriginTracker),
            LocalPanelBoundsProvider provides recentControlSource(pageOriginTracker),
            LocalPanelBoundsReporter provides recordControlSink(pageOriginTracker),
        ) {
            // The splash branch is placed after the pages in this Box, so it is drawn above them
            // until it finishes.
            Box(Modifier.fillMaxSize().trackPageOrigins(pageOriginTracker)) {
                if (revealed) {
                    AmbientBackdrop()
                    // The onboarding branch, shown while no stored profile can route.
                    if (!isAiConfigured.value) {
                        val presetBaseUrl = remember {
                            activity.getSharedPreferences(AI_ENDPOINT_PREFS, Context.MODE_PRIVATE).getString(KEY_PRESET_BASE_URL, null)
                        }
                        // Example: with a stored base URL the connection is copied with that
                        // baseUrl, and with none it is used unchanged. Both test and finish go
                        // through this.
                        val staged = { connection: AiSettings -> presetBaseUrl?.let { connection.copy(baseUrl = it) } ?: connection }
                        // onFinish returns null on success, or the text onboarding should show as
                        // the error.
                        OnboardingScreen(
                            onTest = { connection, report ->
                                composeScope.launch { testOnboardingConnection(staged(connection), report, registry) }
                            },
                            onFinish = { connection ->
                                when (val result = settingsManager.save(staged(connection))) {
                                    // Profiles are reloaded before model choices and
                                    // isAiConfigured are set from them. Setting firstRunReveal to
                                    // 0 before the branch switches means the main page first
                                    // appears fully transparent under the hand-off.
                                    SettingsSaveResult.Saved -> {
                                        profiles.value = settingsManager.profiles()
                                        settings.value = settingsManager.load()
                                        viewModel.setModelChoices(profiles.value)
                                        val done = prefs.copy(onboardingDone = true)
                                        activity.appPreferencesManager.save(done)
                                        appPreferences.value = done
                                        firstRunReveal = 0f
                                        firstRunActive = true
                                        isAiConfigured.value = profiles.value.any { it.isAvailableForRouting }
                                        // The last profile in the reloaded list is taken as the
                                        // one just saved, and its models are loaded in the
                                        // background.
                                        val saved = profiles.value.last()
                                        composeScope.launch {
                                            loadOnboardingModels(saved, registry, settingsManager, viewModel, profiles, isAiConfigured)
                                        }
                                        null
                                    }
                                    is SettingsSaveResult.Invalid -> result.message
                                    SettingsSaveResult.StorageError -> STORAGE_ERROR_MESSAGE
                                }
                            },
                        )
                    } else {
                        // Each page change or back gesture that moves pageMotionState is animated
                        // here.
                        val transition = rememberTransition(pageMotionState, label = "root-page")
                        transition.AnimatedContent(
                            modifier = Modifier.fillMaxSize().graphicsLayer { alpha = firstRunInterfaceReveal(firstRunReveal) },
                            transitionSpec = {
                                gatherPageTransition(
                                    forward = targetState != "chat" && initialState != targetState &&
                                        (initialState == "chat" || targetState !in setOf("settings", "health", "phone")),
                                    reducedMotion = reducedMotion,
                                    origin = if (predictiveBackActive.value) predictiveBackOrigin.value else TransformOrigin.Center,
                                    interactive = predictiveBackActive.value,
                                )
                            },
                        ) { page ->
                            when (page) {
                                "settings" -> FullSettingsCenter(
                                    preferences = prefs,
                                    onPreferencesChanged = { changed ->
                                        if (activity.appPreferencesManager.save(changed)) appPreferences.value = changed.normalized()
                                    },
                                    onResetPreferences = {
                                        activity.appPreferencesManager.reset()
                                        appPreferences.value = activity.appPreferencesManager.load()
                                    },
                                    settings = settings.value,
                                    profiles = profiles.value,
                                    activeProfileId = settingsManager.load().id,
                                    onSettingsChanged = { settings.value = it },
                                    onSaveProfile = { profile ->
                                        when (val result = settingsManager.save(profile)) {
                                            // After a save the saved profile is picked by id,
                                            // falling back to the last profile when no id matches.
                                            SettingsSaveResult.Saved -> {
                                                profiles.value = settingsManager.profiles()
                                                settings.value = profiles.value.firstOrNull { it.id == profile.id } ?: profiles.value.last()
                                                viewModel.setModelChoices(profiles.value)
                                                isAiConfigured.value = profiles.value.any { it.isAvailableForRouting }
                                                settingsMessage.value = "配置已保存"
                                                settingsMessageIsError.value = false
                                            }
                                            is SettingsSaveResult.Invalid -> {
                                                settingsMessage.value = result.message
                                                settingsMessageIsError.value = true
                                            }
                                            SettingsSaveResult.StorageError -> {
                                                settingsMessage.value = STORAGE_ERROR_MESSAGE
                                                settingsMessageIsError.value = true
                                            }
                                        }
                                    },
                                    onDeleteProfile = { id ->
                                        settingsManager.remove(id)
                                        profiles.value = settingsManager.profiles()
                                        settings.value = settingsManager.load()
                                        viewModel.setModelChoices(profiles.value)
                                        isAiConfigured.value = profiles.value.any { it.isAvailableForRouting }
                                    },
                                    onActivateProfile = { id ->
                                        settingsManager.setActive(id)
                                        settings.value = settingsManager.load()
                                    },
                                    onTestConnection = { profile ->
                                        settings.value = profile
                                        composeScope.launch {
                                            activity.testAiConnection(
                                                registry, settingsManager, settings, profile.chatConfig(),
                                                settingsMessage, profiles, settingsMessageIsError,
                                            )
                                        }
                                    },
                                    onLoadModels = { profile ->
                                        settings.value = profile
                                        modelsLoading.value = true
                                        composeScope.launch {
                                            activity.loadModelCatalog(
                                                registry, profile.providerProtocol, profile.id, settingsManager, viewModel,
                                                profile.chatConfig(), settings, settingsMessage, settingsMessageIsError,
                                                profiles, isAiConfigured, modelsLoading,
                                            )
                                        }
                                    },
                                    modelsLoading = modelsLoading.value,
                                    settingsMessage = settingsMessage.value,
                                    settingsMessageIsError = settingsMessageIsError.value,
                                    operationMessage = settingsOperationMessage.value,
                                    cacheBytes = cacheBytes.value,
                                    usage = usage.value,
                                    customPromptCount = customPrompts.value.size,
                                    onClearCache = {
                                        composeScope.launch { ClearCacheCoroutine(activity, cacheBytes, settingsOperationMessage).run() }
                                    },
                                    onClearChatHistory = {
                                        composeScope.launch {
                                            chatHistoryNotice(viewModel.clearHistory(), viewModel, settingsOperationMessage, activity)
                                        }
                                    },
                                    onClearFinishedTasks = {
                                        composeScope.launch { ClearFinishedTasksCoroutine(app.taskEngine, settingsOperationMessage).run() }
                                    },
                                    onClearUsage = {
                                        composeScope.launch { ClearUsageCoroutine(activity.usageRepository, usage, settingsOperationMessage).run() }
                                    },
                                    onImportPrompts = { promptImportLauncher.launch(arrayOf("application/json", "text/plain")) },
                                    onExportPrompts = {
                                        pendingPromptExport.value = PromptLibraryStore.exportPortable(customPrompts.value)
                                        promptExportLauncher.launch("prompts.json")
                                    },
                                    onOpenHealth = { showHealth.value = true },
                                    onOpenAudit = { showAudit.value = true },
                                    onOpenArena = { showArena.value = true },
                                    onOpenTasks = { showTaskCenter.value = true },
                                    onBack = { showSettings.value = false },
                                    openUpdatesRequest = openUpdatesRequest.value,
                                    onUpdatesRequestHandled = { openUpdatesRequest.value = 0 },
                                    updates = {
                                        UpdateSection(
                                            result = updateResult.value,
                                            checking = updateChecking.value,
                                            message = updateMessage.value,
                                            downloadProgress = downloadProgress.value,
                                            onCheck = checkUpdates,
                                            onDownload = {
                                                (updateResult.value as? UpdateCheckResult.Available)?.let { startDownload(it.release) }
                                            },
                                            onCancel = {
                                                cancelUpdateDownload(
                                                    composeScope, activity, downloadJob, downloadedApkPath, downloadProgress,
                                                    downloadTransfer, updateMessage,
                                                )
                                            },
                                            onInstall = {
                                                installDownloadedUpdate(
                                                    composeScope, activity, installPrefs, installPhase, installAuthorizationRequired,
                                                    previousVersionCode, previousLastUpdateTime, updateMessage, downloadProgress,
                                                    installerResultLauncher, updateRepository, downloadedApkPath, downloadedApkSha256,
                                                    downloadedVersionName, downloadedVersionCode, downloadTransfer,
                                                )
                                            },
                                            installButtonText = if (installAuthorizationRequired.value) "打开安装授权" else "系统确认安装",
                                            onViewNotes = {
                                                (updateResult.value as? UpdateCheckResult.Available)?.let {
                                                    // Reopens the update dialog on the notes of the
                                                    // release already found.
                                                    updatePrompt.value = UpdatePromptState(it.release, notesVisible = true)
                                                }
                                            },
                                            downloadTransfer = downloadTransfer.value,
                                        )
                                    },
                                )
                                "center" -> NotificationCenterScreen(
                                    events = centerEvents.value,
                                    onResolve = { id -> composeScope.launch { resolveAndCenterEvents(app.proactiveEngine, id, centerEvents) } },
                                    onMute = { id -> composeScope.launch { muteAndCenterEvents(app.proactiveEngine, id, centerEvents) } },
                                    onSnooze = { id ->
                                        composeScope.launch { snoozeAndCenterEvents(app.proactiveEngine, id, System::currentTimeMillis, centerEvents) }
                                    },
                                    onOpenRelated = { event ->
                                        showCenter.value = false
                                        notificationReturnToHealth.value = false
                                        when (event.relatedKind) {
                                            "CHECK" -> showHealth.value = true
                                            "TASK" -> showTaskCenter.value = true
                                            "UPDATE" -> {
                                                showSettings.value = true
                                                openUpdatesRequest.value += 1
                                            }
                                        }
                                    },
                                    onBack = closeNotificationCenterAction(showCenter, notificationReturnToHealth, showHealth),
                                )
                                "health" -> HealthScreen(
                                    report = latestReport.value,
                                    issues = healthIssues.value,
                                    repairRecords = repairRecords.value,
                                    repairingCheckId = repairingCheckId.value,
                                    centerEventCount = centerEvents.value.size,
                                    onRunChecks = {
                                        refreshHealthEvents(
                                            app.healthMonitor, app.repairRepository, app.proactiveEngine, latestReport,
                                            repairRecords, healthIssues, centerEvents,
                                        )
                                    },
                                    onRepair = { checkId ->
                                        composeScope.launch {
                                            // repairingCheckId is passed in, so the helper marks
                                            // which check is busy while the repair runs.
                                            runHealthCheckRepair(
                                                checkId, app.selfHealingEngine, app.healthMonitor, app.repairRepository,
                                                app.proactiveEngine, repairingCheckId, latestReport, repairRecords, healthIssues,
                                                centerEvents,
                                            )
                                        }
                                    },
                                    loadHistory = app.healthMonitor::historyFor,
                                    onOpenCenter = {
                                        notificationReturnToHealth.value = true
                                        showHealth.value = false
                                        showCenter.value = true
                                    },
                                    onBack = { showHealth.value = false },
                                )
                                "tasks" -> TaskCenterScreen(
                                    engine = app.taskEngine,
                                    policy = prefs.toTaskEnginePolicy(),
                                    onPlan = taskPlanFunction(activity.taskPlanSourceFactory, app.taskEngine, viewModel.uiState, appPreferences),
                                    onBack = closeTaskCenterReference(showTaskCenter, taskReturnToPhone, showPhoneOperations),
                                )
                                "phone" -> PhoneOperationsScreen(
                                    gateway = activity.phoneGateway,
                                    notifier = activity.phoneNotifier,
                                    preloadedStatus = preloadedPhoneStatus,
                                    onOpenTaskCenter = {
                                        taskReturnToPhone.value = true
                                        showPhoneOperations.value = false
                                        showTaskCenter.value = true
                                    },
                                    onBack = { showPhoneOperations.value = false },
                                )
                                "arena" -> ArenaScreen(
                                    profiles = profiles.value,
                                    sessions = arenaSessions.value,
                                    reputations = reputationViews.value,
                                    running = arenaRunning.value,
                                    onRun = { prompt, ids ->
                                        composeScope.launch {
                                            runArenaAndRefresh(
                                                activity.arenaRepository, activity.reputationStore, arenaRunning,
                                                activity.arenaRunner, prompt, ids, arenaSessions, reputationViews,
                                            )
                                        }
                                    },
                                    onResetReputation = {
                                        composeScope.launch { resetReputationAndRefresh(activity.reputationStore, reputationViews) }
                                    },
                                    onBack = { showArena.value = false },
                                )
                                "audit" -> AuditScreen(
                                    entries = auditEntries.value,
                                    onExport = {
                                        pendingExport.value = auditDocument(auditEntries.value)
                                        exportLauncher.launch("activity-history.txt")
                                    },
                                    onBack = { showAudit.value = false },
                                )
                                "link" -> GatherLinkScreen(session = linkSession, onBack = { showLink.value = false })
                                else -> ChatScreen(
                                    viewModel = viewModel,
                                    onOpenSettings = { showSettings.value = true },
                                    onAttach = { attachmentLauncher.launch(arrayOf("*/*")) },
                                    onExportSessions = { ids ->
                                        pendingExport.value = viewModel.exportSessionsDocument(ids)
                                        if (pendingExport.value.isNotEmpty()) exportLauncher.launch("chats.txt")
                                    },
                                    onShareMessage = { text -> shareChatText(activity, viewModel, text) },
                                    speakingMessageKey = speakingMessageKey.value.ifEmpty { null },
                                    onSpeak = if (!prefs.textToSpeechEnabled) null else { key, text ->
                                        speakChatMessage(textToSpeech, speakingMessageKey, viewModel, key, text)
                                    },
                                    onRememberMessage = { text -> rememberChatMessage(activity, appPreferences, viewModel, text) },
                                    topBarActions = {
                                        GatherIconButton(onClick = { showTaskCenter.value = true }) { FutureGlyph("taskbox") }
                                        GatherIconButton(onClick = { showPhoneOperations.value = true }) { FutureGlyph("phone") }
                                        GatherIconButton(onClick = { showLink.value = true }) { FutureGlyph("link") }
                                    },
                                    customPrompts = customPrompts.value,
                                    onSaveCustomPrompts = { prompts ->
                                        activity.promptLibraryStore.save(prompts).also { saved ->
                                            if (saved) MainActivity.writeCustomPrompts(customPrompts, activity.promptLibraryStore.load())
                                        }
                                    },
                                    onImportPrompts = { promptImportLauncher.launch(arrayOf("application/json", "text/plain")) },
                                    onExportPrompts = {
                                        pendingPromptExport.value = PromptLibraryStore.exportPortable(customPrompts.value)
                                        promptExportLauncher.launch("prompts.json")
                                    },
                                    instructionLibrary = instructionLibrary,
                                    onApplyGlobalInstruction = { instruction ->
                                        applyGlobalInstruction(settingsManager, viewModel, profiles, settings, instruction)
                                    },
                                )
                            }
                        }
                    }
                    // The update dialog is drawn above whichever page is shown. Starting an update
                    // also opens settings on its update section, so the download progress is
                    // visible.
                    updatePrompt.value?.let { prompt ->
                        UpdatePromptDialog(
                            state = prompt,
                            onStateChange = { updatePrompt.value = it },
                            onStartUpdate = { release ->
                                showSettings.value = true
                                openUpdatesRequest.value += 1
                                startDownload(release)
                            },
                        )
                    }
                    // Waits for the splash to finish, so the what's-new page is not covered by it.
                    if (showWhatsNew && splashDone) {
                        // Notes saved for the installed version code, read once.
                        val releaseNotes = remember { installPrefs.downloadedReleaseNotes(installedVersionCode) }
                        UpdateWelcome(
                            version = packageInfo.versionName.orEmpty(),
                            notes = appText(localizedReleaseNotes(releaseNotes, false), localizedReleaseNotes(releaseNotes, true)),
                            optimized = prefs.lowPerformanceMode,
                            onOptimize = { on ->
                                val changed = prefs.copy(lowPerformanceMode = on)
                                if (activity.appPreferencesManager.save(changed)) appPreferences.value = changed
                            },
                            onContinue = {
                                versionPrefs.edit().putInt(KEY_SEEN_VERSION_CODE, installedVersionCode).apply()
                                showWhatsNew = false
                            },
                        )
                    }
                    // Shown once onboarding finishes. It raises firstRunReveal through its
                    // callback and puts it back to 1 when done.
                    if (firstRunActive) {
                        FirstRunCompletionTransition(
                            reducedMotion = reducedMotion,
                            onInterfaceRevealProgress = { firstRunReveal = it },
                            onFinished = { firstRunActive = false; firstRunReveal = 1f },
                        )
                    }
                }
                // After an update the update splash replaces the normal one. It reveals the pages
                // and finishes in one step.
                if (!splashDone && firstUpdateLaunch) {
                    UpdateLaunch(
                        version = packageInfo.versionName.orEmpty(),
                        onFinished = { revealed = true; splashDone = true },
                    )
                } else if (!splashDone) {
                    // welcome is true until onboarding is done. The pages compose from onReveal
                    // while this splash keeps playing until onFinished.
                    ConixLaunchV5(
                        reducedMotion = reducedMotion,
                        welcome = !prefs.onboardingDone,
                        onReveal = { revealed = true },
                        onFinished = { splashDone = true },
                        lowPerformance = prefs.lowPerformanceMode,
                    )
                }
            }
        }
    }
}

/** The page on top: the centre and the task centre over the pages they open from, settings last. */
private fun rootScreen(
    center: Boolean,
    tasks: Boolean,
    health: Boolean,
    phone: Boolean,
    arena: Boolean,
    audit: Boolean,
    link: Boolean,
    settings: Boolean,
): String = when {
    // The first true flag wins. Example: center and health both true gives "center", and settings
    // ranks last, so any page opened from it is drawn on top.
    center -> "center"
    tasks -> "tasks"
    health -> "health"
    phone -> "phone"
    arena -> "arena"
    audit -> "audit"
    link -> "link"
    settings -> "settings"
    else -> "chat"
}

/**
 * The page that back from the current one leads to: [closeRootPage] applied to a copy of the flags.
 * The copies are read and written unobserved, or the composition would recompose itself each frame.
 */
private fun rootBackTargetOf(vararg pages: MutableState<*>): String {
    // The varargs lose their types, so each copy is cast back to the type closeRootPage expects
    // for its position.
    @Suppress("UNCHECKED_CAST")
    val copy = pages.map { mutableStateOf(it.value) } as List<MutableState<Any?>>
    // Index map: 0 center, 1 return to health, 2 health, 3 tasks, 4 return to phone, 5 phone, 6
    // settings, 7 updates request, 8 arena, 9 audit, 10 link.
    fun flag(i: Int) = copy[i] as MutableState<Boolean>
    return Snapshot.withoutReadObservation {
        closeRootPage(
            flag(0), flag(1), flag(2), flag(3), flag(4), flag(5), flag(6), copy[7] as MutableState<Int>, flag(8), flag(9), flag(10),
        )
        // The indexes are reordered into rootScreen's parameter order. Example: if closing health
        // from a health-over-settings pair leaves only copy 6 true, the result is "settings".
        rootScreen(
            flag(0).value, flag(3).value, flag(2).value, flag(5).value, flag(8).value, flag(9).value, flag(10).value,
            flag(6).value,
        )
    }
}
