/*
 * Defines the device operations that the phone task tools call. Each operation suspends and
 * returns either the device status or a PhoneActionResult.
 */
package com.lanlevio.futureai.domain.task

interface PhoneActionGateway {
    suspend fun readStatus(): PhoneDeviceStatus
    suspend fun setMediaVolume(percent: Int): PhoneActionResult
    suspend fun openSystemSettings(page: String): PhoneActionResult
    suspend fun requestAlarm(hour: Int, minute: Int, label: String): PhoneActionResult
    suspend fun requestTimer(seconds: Int, label: String): PhoneActionResult
    suspend fun copyText(text: String): PhoneActionResult
    suspend fun shareText(text: String): PhoneActionResult
    /**
     * The default body always throws IllegalStateException, so an implementation that does not
     * override this method fails every screen operation.
     */
    suspend fun controlScreen(operation: String, value: String = "", expectedPackage: String = ""): PhoneActionResult = throw IllegalStateException("屏幕操作服务不可用")
}
