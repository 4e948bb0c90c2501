/*
 * Forwards the gateway and the status, volume and message state holders unchanged to
 * refreshStatus, suspending until that call returns.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneDeviceStatus

internal suspend fun refreshPhoneStatus(
    gateway: PhoneActionGateway,
    status: MutableState<PhoneDeviceStatus?>,
    volume: MutableState<Float>,
    message: MutableState<String?>
) {
    refreshStatus(gateway, status, volume, message)
}
