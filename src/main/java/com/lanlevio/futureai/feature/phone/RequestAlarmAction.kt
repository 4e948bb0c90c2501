/*
 * Requests an alarm through the gateway with the current label text; hour and minute must be
 * non-null, or the !! assertions throw NullPointerException.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

suspend fun requestAlarmAction(
    gateway: PhoneActionGateway,
    hour: Int?,
    minute: Int?,
    alarmLabel: MutableState<String>,
): PhoneActionResult = gateway.requestAlarm(hour!!, minute!!, alarmLabel.value)
