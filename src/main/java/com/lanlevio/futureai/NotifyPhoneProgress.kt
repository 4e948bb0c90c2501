/*
 * Passes a phone operation progress value straight to the notifier's update method, with no other
 * handling.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.platform.notify.AndroidPhoneOperationNotifier
import com.lanlevio.futureai.platform.notify.PhoneOperationProgress

private fun notifyPhoneProgress(
    notifier: AndroidPhoneOperationNotifier,
    progress: PhoneOperationProgress
) {
    notifier.update(progress)
}
