/*
 * Forwards a screen-control operation to the gateway, passing the current values of the target
 * text and package states, read once when the call runs.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

suspend fun controlScreenAction(
    gateway: PhoneActionGateway,
    operation: String,
    targetText: MutableState<String>,
    targetPackage: MutableState<String>,
): PhoneActionResult = gateway.controlScreen(
    operation = operation,
    value = targetText.value,
    expectedPackage = targetPackage.value
)
