package com.lanlevio.futureai.feature.phone

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneDeviceStatus

/**
 * Reads the device status once; the volume slider follows the system media volume. A failed read
 * leaves the last status in place and shows why.
 */
internal suspend fun refreshStatus(
    gateway: PhoneActionGateway,
    status: MutableState<PhoneDeviceStatus?>,
    volume: MutableState<Float>,
    message: MutableState<String?>,
) {
    runCatching { gateway.readStatus() }
        .onSuccess {
            status.value = it
            volume.value = it.mediaVolumePercent.toFloat()
        }
        .onFailure { message.value = "读取设备状态失败：${it.message ?: it.javaClass.simpleName}" }
}
