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

/**
 * One progress report of an APK download. totalBytes is null while the size is unknown;
 * bytesPerSecond is the smoothed rate (0 before the first measurement).
 */
data class UpdateTransferProgress(
    val downloadedBytes: Long,
    val totalBytes: Long?,
    val bytesPerSecond: Long,
    val stage: Stage = Stage.DOWNLOADING,
) {
    enum class Stage { DOWNLOADING, VERIFYING }

    /** 0–100, or null while the total size is unknown. */
    val percent: Int?
        get() = totalBytes?.takeIf { it > 0L }?.let { total ->
            (downloadedBytes.coerceIn(0L, total) * 100L / total).toInt()
        }

    /** Whole seconds left at the current rate, rounded up; null without a size or a rate. */
    val secondsRemaining: Long?
        get() {
            val total = totalBytes?.takeIf { it > 0L } ?: return null
            if (stage != Stage.DOWNLOADING || bytesPerSecond <= 0L) return null
            val left = (total - downloadedBytes).coerceAtLeast(0L)
            return (left + bytesPerSecond - 1L) / bytesPerSecond
        }
}
