/*
 * Builds a no-argument function object that closes the task centre by passing three shared Compose
 * state holders to closeTaskCenter. That function hides the task centre, shows the phone
 * operations page again only when the return flag is set, and then clears the flag so a later
 * close leaves that page alone.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState

private class CloseTaskCenterReference(
    private val showTaskCenter: MutableState<Boolean>,
    private val taskReturnToPhone: MutableState<Boolean>,
    private val showPhoneOperations: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeTaskCenter(showTaskCenter, taskReturnToPhone, showPhoneOperations)
    }
}

internal fun closeTaskCenterReference(
    showTaskCenter: MutableState<Boolean>,
    taskReturnToPhone: MutableState<Boolean>,
    showPhoneOperations: MutableState<Boolean>,
): () -> Unit {
    return CloseTaskCenterReference(
        showTaskCenter = showTaskCenter,
        taskReturnToPhone = taskReturnToPhone,
        showPhoneOperations = showPhoneOperations,
    )
}

/**
 * Closes the task centre; when it was opened from the phone operations page, that page shows again.
 */
internal fun closeTaskCenter(
    showTaskCenter: MutableState<Boolean>,
    taskReturnToPhone: MutableState<Boolean>,
    showPhoneOperations: MutableState<Boolean>,
) {
    showTaskCenter.value = false
    if (taskReturnToPhone.value) showPhoneOperations.value = true
    // Reset only after the check above; clearing it first would mean the phone operations page
    // never shows again.
    taskReturnToPhone.value = false
}
