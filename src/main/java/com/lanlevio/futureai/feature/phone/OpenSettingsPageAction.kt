/*
 * Opens a caller-named system settings page through the gateway, passing the page string
 * unchanged.
 */
package com.lanlevio.futureai.feature.phone

import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

suspend fun openSettingsPage(
    gateway: PhoneActionGateway,
    page: String,
): PhoneActionResult = gateway.openSystemSettings(page)
