package com.lanlevio.futureai.feature.proactive

import com.lanlevio.futureai.domain.proactive.ProactiveEvent

/**
 * Binds one event to onOpenRelated; invoking it hands over the whole ProactiveEvent rather than
 * only its id.
 */
internal class NotificationCenterOpenRelatedAction(
    private val onOpenRelated: (ProactiveEvent) -> Unit,
    private val event: ProactiveEvent,
) : () -> Unit {
    override fun invoke() {
        onOpenRelated(event)
    }
}
