package com.lanlevio.futureai.data.update

import java.util.Locale

fun formatUpdateBytes(bytes: Long): String {
    val safe = bytes.coerceAtLeast(0L)
    // Below 1 MiB, whole KB are truncated, so 1536 shows "1 KB".
    return if (safe < 1_048_576L) "${safe / 1024L} KB" else
        "${"%.1f".format(Locale.ROOT, safe / 1_048_576.0)} MB"
}

fun formatUpdateDuration(seconds: Long): String = when {
    // Zero or negative seconds show as "约 1 秒".
    seconds < 60L -> "约 ${seconds.coerceAtLeast(1L)} 秒"
    seconds < 3_600L -> "约 ${seconds / 60L} 分 ${seconds % 60L} 秒"
    else -> "约 ${seconds / 3_600L} 小时 ${(seconds % 3_600L) / 60L} 分"
}
