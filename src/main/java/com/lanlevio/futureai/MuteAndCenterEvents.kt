/*
 * Mutes a proactive event by id and copies the engine's center list into Compose state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent

internal suspend fun muteAndCenterEvents(
    engine: ProactiveEngine,
    id: String,
    centerEvents: MutableState<List<ProactiveEvent>>
) {
    engine.mute(id)
    // The list is read only after mute returns, so the change comes first and the refresh second.
    centerEvents.value = engine.center()
}
