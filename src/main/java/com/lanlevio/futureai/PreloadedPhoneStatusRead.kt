/*
 * Reads the gateway's phone status, turning any thrown failure into null instead of propagating
 * it.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.domain.task.PhoneDeviceStatus
import com.lanlevio.futureai.platform.phone.AndroidPhoneActionGateway

internal suspend fun readPreloadedPhoneStatus(
    gateway: AndroidPhoneActionGateway,
): PhoneDeviceStatus? = runCatching { gateway.readStatus() }.getOrNull()
