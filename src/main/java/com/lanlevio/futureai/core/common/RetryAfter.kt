/*
 * Turns a Retry-After header value into a wait in seconds, clamped to the range 0 to 86,400.
 */
package com.lanlevio.futureai.core.common

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object RetryAfter {
    /**
     * Digits are taken as seconds, so "999999" gives 86400. Otherwise the value is parsed as an
     * RFC 1123 date and now is subtracted: a date 90 s ahead gives 90, a past date gives 0, and an
     * unparsable value gives null.
     */
    fun parse(value: String?, nowEpochSeconds: Long = System.currentTimeMillis() / 1000L): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        raw.toLongOrNull()?.let { return it.coerceIn(0L, 86_400L) }
        return runCatching {
            ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
                .minus(nowEpochSeconds)
                .coerceIn(0L, 86_400L)
        }.getOrNull()
    }
}
