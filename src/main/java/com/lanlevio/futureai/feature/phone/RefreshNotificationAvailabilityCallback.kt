/*
 * Wraps refreshNotificationAvailability in a no-argument lambda bound to the given notifier and
 * states, so callers can hand it over as a callback.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.platform.notify.AndroidPhoneOperationNotifier

fun refreshNotificationAvailabilityCallback(
    notifier: AndroidPhoneOperationNotifier,
    notificationAvailable: MutableState<Boolean>,
    notificationHint: MutableState<String>,
): () -> Unit = { refreshNotificationAvailability(notifier, notificationAvailable, notificationHint) }
