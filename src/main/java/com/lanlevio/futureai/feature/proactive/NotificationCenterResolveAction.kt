package com.lanlevio.futureai.feature.proactive

import com.lanlevio.futureai.domain.proactive.ProactiveEvent

/**
 * Binds one event to a callback; invoking it calls onResolve with that event's eventId and nothing
 * else.
 */
internal class NotificationCenterResolveAction(
    private val onResolve: (String) -> Unit,
    private val event: ProactiveEvent,
) : () -> Unit {
    override fun invoke() {
        onResolve(event.eventId)
    }
}
