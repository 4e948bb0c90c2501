package com.lanlevio.futureai.feature.proactive

import com.lanlevio.futureai.domain.proactive.ProactiveEvent

/**
 * Binds one event to a callback, so that invoking it passes that event's eventId to onMute.
 */
internal class NotificationCenterMuteAction(
    private val onMute: (String) -> Unit,
    private val event: ProactiveEvent,
) : () -> Unit {
    override fun invoke() {
        onMute(event.eventId)
    }
}
