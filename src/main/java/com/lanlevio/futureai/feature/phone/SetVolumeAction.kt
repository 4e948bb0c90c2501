/*
 * Sets media volume through the gateway from a Float state, truncating toward zero with toInt, so
 * 7.9 becomes 7.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

suspend fun setVolumeAction(
    gateway: PhoneActionGateway,
    volume: MutableState<Float>,
): PhoneActionResult = gateway.setMediaVolume(volume.value.toInt())
