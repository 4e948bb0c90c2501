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
import androidx.compose.ui.Modifier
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        secureStore = AndroidKeystoreSecureValueStore(applicationContext, SECURE_PREFS)
        appPreferencesManager = AppPreferencesManager(secureStore)
        setContent { FutureAiRoot(this) }
    }
}

private const val SECURE_PREFS = "secure_values"

/**
 * The root: the theme from [AppPreferences], the splash while it plays, then the first page.
 */
@Composable
private fun FutureAiRoot(activity: MainActivity) {
    val appPreferences = remember { mutableStateOf(activity.appPreferencesManager.load()) }
    val prefs = appPreferences.value
    val pageOriginTracker = remember { PageOriginTracker() }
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
