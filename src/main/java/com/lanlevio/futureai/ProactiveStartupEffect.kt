/*
 * Runs proactive startup work: it loads tasks with a policy built from saved preferences, recovers
 * proactive state, then publishes the engine's center events into UI state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.settings.AppPreferencesManager
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.toTaskEnginePolicy

internal suspend fun proactiveStartupEffect(
    proactiveEngine: ProactiveEngine,
    taskEngine: TaskEngine,
    appPreferencesManager: AppPreferencesManager,
    centerEvents: MutableState<List<ProactiveEvent>>
) {
    // A failed task load must not keep proactive recovery from running.
    runCatching { taskEngine.load(appPreferencesManager.load().toTaskEnginePolicy()) }
    proactiveEngine.recoverOnStartup()
    // This is read only after recoverOnStartup returns, so the published list reflects whatever
    // recovery changed.
    centerEvents.value = proactiveEngine.center()
}
