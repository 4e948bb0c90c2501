/*
 * Asks the gateway to open the system settings page identified by the fixed key "accessibility".
 */
package com.lanlevio.futureai.feature.phone

import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

suspend fun openAccessibilitySettings(gateway: PhoneActionGateway): PhoneActionResult =
    gateway.openSystemSettings("accessibility")
