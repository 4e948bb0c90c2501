/*
 * Resolves one proactive event by id, then refreshes centerEvents from engine.center(), so the
 * list read afterwards reflects the resolution.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent

internal suspend fun resolveAndCenterEvents(
    engine: ProactiveEngine,
    id: String,
    centerEvents: MutableState<List<ProactiveEvent>>,
) {
    engine.resolve(id)
    centerEvents.value = engine.center()
}
