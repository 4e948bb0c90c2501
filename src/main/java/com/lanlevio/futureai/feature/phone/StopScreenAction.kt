/*
 * Sends the "stop" screen-control operation through the gateway, passing no target value or
 * package.
 */
package com.lanlevio.futureai.feature.phone

import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

suspend fun stopScreenAction(gateway: PhoneActionGateway): PhoneActionResult =
    gateway.controlScreen("stop")
