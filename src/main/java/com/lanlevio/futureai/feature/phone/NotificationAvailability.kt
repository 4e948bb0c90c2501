package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.platform.notify.AndroidPhoneOperationNotifier

/** Asks the notifier whether progress notifications can show, and why not. */
internal fun refreshNotificationAvailability(
    notifier: AndroidPhoneOperationNotifier,
    notificationAvailable: MutableState<Boolean>,
    notificationHint: MutableState<String>,
) {
    notificationAvailable.value = notifier.isAvailable()
    notificationHint.value = notifier.availabilityHint()
}
