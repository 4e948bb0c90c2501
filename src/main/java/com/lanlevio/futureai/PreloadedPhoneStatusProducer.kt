/*
 * Loads the phone status once into a Compose produceState holder, doing the read on the IO
 * dispatcher so the calling thread is not blocked.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.ProduceStateScope
import com.lanlevio.futureai.domain.task.PhoneDeviceStatus
import com.lanlevio.futureai.platform.phone.AndroidPhoneActionGateway
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<PhoneDeviceStatus?>.producePreloadedPhoneStatus(
    gateway: AndroidPhoneActionGateway,
) {
    value = withContext(Dispatchers.IO) {
        readPreloadedPhoneStatus(gateway)
    }
}
