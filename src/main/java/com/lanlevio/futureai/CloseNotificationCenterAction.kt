package com.lanlevio.futureai

import androidx.compose.runtime.MutableState

/**
 * Nothing closes until the returned lambda is actually invoked.
 */
internal fun closeNotificationCenterAction(
    showCenter: MutableState<Boolean>,
    notificationReturnToHealth: MutableState<Boolean>,
    showHealth: MutableState<Boolean>,
): () -> Unit = {
    closeNotificationCenter(showCenter, notificationReturnToHealth, showHealth)
}

/**
 * Closes the notification centre; when it was opened from the health page, that page shows again.
 */
internal fun closeNotificationCenter(
    showCenter: MutableState<Boolean>,
    notificationReturnToHealth: MutableState<Boolean>,
    showHealth: MutableState<Boolean>,
) {
    showCenter.value = false
    if (notificationReturnToHealth.value) showHealth.value = true
    notificationReturnToHealth.value = false
}
