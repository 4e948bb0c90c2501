package com.lanlevio.futureai.feature.link

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 1 decimal from KB up, e.g. 1536 gives "1.5 KB"; below 1024 plain bytes. */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/** Local date and time to the minute, e.g. "2025-03-08 14:05". */
internal fun formatReceivedAt(receivedAtMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(receivedAtMs))
