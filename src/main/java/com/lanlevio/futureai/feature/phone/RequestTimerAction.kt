/*
 * Requests a timer through the gateway with the current label text; seconds must be non-null, or
 * the !! assertion throws NullPointerException.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

suspend fun requestTimerAction(
    gateway: PhoneActionGateway,
    seconds: Int?,
    timerLabel: MutableState<String>,
): PhoneActionResult = gateway.requestTimer(seconds!!, timerLabel.value)
