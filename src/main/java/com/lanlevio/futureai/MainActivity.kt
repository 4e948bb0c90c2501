package com.lanlevio.futureai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.chat.FileChatSessionsRepository
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.data.usage.FileUsageRepository
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.feature.chat.ChatViewModel
import com.lanlevio.futureai.feature.onboarding.OnboardingScreen
import com.lanlevio.futureai.ui.launch.FirstRunCompletionTransition
import com.lanlevio.futureai.ui.launch.firstRunInterfaceReveal
import kotlinx.coroutines.launch
import java.io.File
import com.lanlevio.futureai.core.security.AndroidKeystoreSecureValueStore
import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.data.settings.AppPreferencesManager
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.ui.launch.ConixLaunchV5
import com.lanlevio.futureai.ui.liquid.AmbientBackdrop
import com.lanlevio.futureai.ui.liquid.GatherLiquidTheme
import com.lanlevio.futureai.ui.liquid.GlassRenderPrefs
import com.lanlevio.futureai.ui.liquid.LocalPageBackOriginReporter
import com.lanlevio.futureai.ui.liquid.LocalPageOriginReporter
import com.lanlevio.futureai.ui.liquid.LocalPanelBoundsProvider
import com.lanlevio.futureai.ui.liquid.LocalPanelBoundsReporter
import com.lanlevio.futureai.ui.liquid.LocalPanelOriginProvider
import com.lanlevio.futureai.ui.liquid.PageOriginTracker
import com.lanlevio.futureai.ui.liquid.trackPageOrigins

private const val UPDATE_INSTALL_PREFS = "update_install_flow"
private const val KEY_UPDATE_PHASE = "phase"
/**
 * These integers are persisted under KEY_UPDATE_PHASE, so renumbering them would misread a phase
 * saved before the change.
 */
private const val INSTALL_PHASE_NONE = 0
private const val INSTALL_PHASE_AUTHORIZATION = 1
private const val INSTALL_PHASE_SYSTEM_UI = 2
private const val KEY_UPDATE_PREVIOUS_CODE = "previous_version_code"
private const val KEY_UPDATE_PREVIOUS_TIME = "previous_last_update_time"
private const val KEY_UPDATE_VERSION_CODE = "version_code"
private const val KEY_UPDATE_VERSION_NAME = "version_name"
private const val KEY_UPDATE_APK_PATH = "apk_path"
private const val KEY_UPDATE_APK_SHA256 = "apk_sha256"
private const val KEY_CONFIG_RESTART_PROCESS = "configuration_restart_process"

/**
 * The app's one activity: creates the object graph and shows the root composable.
 */
class MainActivity : ComponentActivity() {
    internal lateinit var secureStore: SecureValueStore
    internal lateinit var appPreferencesManager: AppPreferencesManager
    internal lateinit var settingsManager: AiSettingsManager
    internal lateinit var usageRepository: FileUsageRepository
    internal lateinit var viewModel: ChatViewModel
    internal val providerRegistry = AiProviderRegistry()
    internal val appPreferences = mutableStateOf(AppPreferences())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        secureStore = AndroidKeystoreSecureValueStore(applicationContext, SECURE_PREFS)
        appPreferencesManager = AppPreferencesManager(secureStore)
        appPreferences.value = appPreferencesManager.load()
        settingsManager = AiSettingsManager(secureStore)
        usageRepository = FileUsageRepository(File(filesDir, "usage_records.json"))
        viewModel = ChatViewModel(
            FileChatSessionsRepository(File(filesDir, "chat_sessions.json")),
            usageRepository,
            providerRegistry,
            settingsManager,
        ) { appPreferences.value }
        viewModel.setModelChoices(settingsManager.profiles())
        setContent { FutureAiRoot(this) }
    }
}

private const val SECURE_PREFS = "secure_values"
private const val STORAGE_ERROR_MESSAGE = "保存失败：无法写入加密存储"

/**
 * The root: the theme from [AppPreferences], the splash while it plays, then the first page.
 */
@Composable
private fun FutureAiRoot(activity: MainActivity) {
    val appPreferences = activity.appPreferences
    val prefs = appPreferences.value
    val settingsManager = activity.settingsManager
    val pageOriginTracker = remember { PageOriginTracker() }
    val composeScope = rememberCoroutineScope()
    val profiles = remember { mutableStateOf(settingsManager.profiles()) }
    val isAiConfigured = remember { mutableStateOf(profiles.value.any { it.isAvailableForRouting }) }
    // The "Hello" hand-off after onboarding, and how far it has revealed the main page.
    var firstRunActive by rememberSaveable { mutableStateOf(false) }
    var firstRunReveal by remember { mutableStateOf(1f) }
    GatherLiquidTheme(
        visualTheme = prefs.visualTheme,
        accentColor = prefs.accentColor,
        fontScale = prefs.fontScale,
        glassPrefs = GlassRenderPrefs(
            intensity = prefs.glassIntensity,
            frostedGlass = prefs.frostedGlass,
            lowPerformance = prefs.lowPerformanceMode,
            reduceMotion = !prefs.animationsEnabled,
        ),
        language = prefs.language,
    ) {
        // The splash plays once per activity start when enabled; the pages are composed under it
        // once it reveals them.
        var splashDone by rememberSaveable { mutableStateOf(!prefs.startupAnimationEnabled) }
        var revealed by rememberSaveable { mutableStateOf(!prefs.startupAnimationEnabled) }
        CompositionLocalProvider(
            LocalPageOriginReporter provides pageOriginReporter(pageOriginTracker),
            LocalPageBackOriginReporter provides pageBackOriginReporter(pageOriginTracker),
            LocalPanelOriginProvider provides recentPointerSource(pageOriginTracker),
            LocalPanelBoundsProvider provides recentControlSource(pageOriginTracker),
            LocalPanelBoundsReporter provides recordControlSink(pageOriginTracker),
        ) {
            Box(Modifier.fillMaxSize().trackPageOrigins(pageOriginTracker)) {
                if (revealed) {
                    AmbientBackdrop()
                    if (!isAiConfigured.value) {
                        OnboardingScreen(
                            onTest = { connection, report ->
                                composeScope.launch { testOnboardingConnection(connection, report, activity.providerRegistry) }
                            },
                            onFinish = { connection ->
                                when (val result = settingsManager.save(connection)) {
                                    SettingsSaveResult.Saved -> {
                                        profiles.value = settingsManager.profiles()
                                        activity.viewModel.setModelChoices(profiles.value)
                                        val done = prefs.copy(onboardingDone = true)
                                        activity.appPreferencesManager.save(done)
                                        appPreferences.value = done
                                        firstRunReveal = 0f
                                        firstRunActive = true
                                        isAiConfigured.value = profiles.value.any { it.isAvailableForRouting }
                                        val saved = profiles.value.last()
                                        composeScope.launch {
                                            loadOnboardingModels(
                                                saved, activity.providerRegistry, settingsManager,
                                                activity.viewModel, profiles, isAiConfigured,
                                            )
                                        }
                                        null
                                    }
                                    is SettingsSaveResult.Invalid -> result.message
                                    SettingsSaveResult.StorageError -> STORAGE_ERROR_MESSAGE
                                }
                            },
                        )
                    } else {
                        Box(Modifier.fillMaxSize().graphicsLayer { alpha = firstRunInterfaceReveal(firstRunReveal) })
                    }
                    if (firstRunActive) {
                        FirstRunCompletionTransition(
                            reducedMotion = !prefs.animationsEnabled,
                            onInterfaceRevealProgress = { firstRunReveal = it },
                            onFinished = { firstRunActive = false; firstRunReveal = 1f },
                        )
                    }
                }
                if (!splashDone) {
                    ConixLaunchV5(
                        reducedMotion = !prefs.animationsEnabled,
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
