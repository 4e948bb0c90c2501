/*
 * Snoozes an event until a time taken from the injected clock, then copies the engine's center
 * list into Compose state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent

internal suspend fun snoozeAndCenterEvents(
    engine: ProactiveEngine,
    id: String,
    clock: () -> Long,
    centerEvents: MutableState<List<ProactiveEvent>>
) {
    // Adds 60 * 60 * 1_000 = 3,600,000 to the clock reading, which is one hour if the clock counts
    // milliseconds.
    engine.snooze(id, clock() + 60 * 60 * 1_000L)
    centerEvents.value = engine.center()
}
