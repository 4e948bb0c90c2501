/*
 * Holds the string ids of the phone tools. DEVICE_STATUS serves as both the definition id and the
 * evidence tool id of the status tool.
 */
package com.lanlevio.futureai.domain.task

object PhoneTaskToolIds {
    const val DEVICE_STATUS = "local.phone.status"
    const val SET_MEDIA_VOLUME = "local.phone.media-volume"
    const val COPY_TEXT = "local.phone.copy-text"
    const val SHARE_TEXT = "local.phone.share-text"
    const val OPEN_SETTINGS = "local.phone.open-settings"
    const val REQUEST_ALARM = "local.phone.request-alarm"
    const val REQUEST_TIMER = "local.phone.request-timer"
    const val SCREEN_CONTROL = "local.phone.screen-control"
}
