package com.lanlevio.futureai

import android.os.Bundle
import androidx.activity.ComponentActivity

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
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
