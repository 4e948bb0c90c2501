package com.lanlevio.futureai

import androidx.compose.runtime.MutableState

/**
 * Nothing closes until the returned lambda is actually invoked.
 */
private fun closeNotificationCenterAction(
    showCenter: MutableState<Boolean>,
    notificationReturnToHealth: MutableState<Boolean>,
    showHealth: MutableState<Boolean>,
): () -> Unit = {
    closeNotificationCenter(showCenter, notificationReturnToHealth, showHealth)
}
