package com.lanlevio.futureai.feature.proactive

import com.lanlevio.futureai.domain.proactive.ProactiveEvent

/**
 * Binds one event to a callback; invoking it calls onSnooze with that event's eventId and nothing
 * else.
 */
internal class NotificationCenterSnoozeAction(
    private val onSnooze: (String) -> Unit,
    private val event: ProactiveEvent,
) : () -> Unit {
    override fun invoke() {
        onSnooze(event.eventId)
    }
}
