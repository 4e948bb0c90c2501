/*
 * Runs one update check at a time and reports what it finds. The action asks the gate for a slot,
 * sets the checking flag and launches the worker in the compose scope. The worker stores the
 * repository's result, and for an available release it opens the prompt, emits a proactive event
 * and refreshes the center list. Its finally block releases the gate and clears the flag on every
 * exit, including the early return and any exception from the check.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.data.update.GitHubUpdateRepository
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import com.lanlevio.futureai.feature.update.UpdateCheckGate
import com.lanlevio.futureai.feature.update.UpdateCheckResult
import com.lanlevio.futureai.feature.update.UpdatePromptState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun checkForUpdates(
    updateCheckGate: UpdateCheckGate,
    updateRepository: MutableState<GitHubUpdateRepository>,
    updateResult: MutableState<UpdateCheckResult?>,
    proactiveEngine: ProactiveEngine,
    updatePrompt: MutableState<UpdatePromptState?>,
    centerEvents: MutableState<List<ProactiveEvent>>,
    updateChecking: MutableState<Boolean>,
) {
    try {
        // The result is stored before the type test, so results other than Available are still
        // kept for the UI.
        updateResult.value = updateRepository.value.check()
        // Any result other than Available ends here, and the finally block still runs.
        val available = updateResult.value as? UpdateCheckResult.Available ?: return
        updatePrompt.value = UpdatePromptState(available.release)
        // The event key is built from the version name, so "1.2.0" gives "update-1.2.0".
        proactiveEngine.emit(
            ProactiveEventType.UPDATE_AVAILABLE,
            "update-${available.release.versionName}",
            "发现新版本 ${available.release.versionName}",
            "versionCode ${available.release.versionCode}；可在设置中下载并校验安装。",
            1,
            "UPDATE",
            available.release.versionName,
        )
        // The center is read after emit so that the shown list can include the new event.
        centerEvents.value = proactiveEngine.center()
    } finally {
        // The gate is finished before the flag clears.
        updateCheckGate.finish()
        updateChecking.value = false
    }
}

/**
 * The check action of the update card, the startup check and the resumer: only one check runs at a
 * time (the gate), and the checking flag is shown until checkForUpdates releases both.
 */
internal fun checkForUpdatesAction(
    composeScope: CoroutineScope,
    updateCheckGate: UpdateCheckGate,
    updateRepository: MutableState<GitHubUpdateRepository>,
    updateResult: MutableState<UpdateCheckResult?>,
    proactiveEngine: ProactiveEngine,
    updatePrompt: MutableState<UpdatePromptState?>,
    centerEvents: MutableState<List<ProactiveEvent>>,
    updateChecking: MutableState<Boolean>,
) {
    // If a check is already running, this returns without touching the flag.
    if (!updateCheckGate.tryStart()) return
    updateChecking.value = true
    composeScope.launch {
        checkForUpdates(
            updateCheckGate,
            updateRepository,
            updateResult,
            proactiveEngine,
            updatePrompt,
            centerEvents,
            updateChecking,
        )
    }
}
