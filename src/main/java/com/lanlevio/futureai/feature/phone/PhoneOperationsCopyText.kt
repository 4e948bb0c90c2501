/*
 * Evaluates the text supplier once, at call time, and passes its result to the gateway's copy
 * action.
 */
package com.lanlevio.futureai.feature.phone

import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult

internal suspend fun copyPhoneText(gateway: PhoneActionGateway, text: () -> String): PhoneActionResult =
    gateway.copyText(text())
