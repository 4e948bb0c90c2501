/*
 * Keeps a single ongoing progress notification in step with a running phone operation: each update
 * either posts the current step under one fixed ID, replacing the previous one, or cancels it when
 * the progress is marked finished. Before posting, it checks availability through the shared
 * notificationsAvailable helper and creates the low-importance channel on first use. When
 * notifications are off, updates are dropped silently, and the UI can ask availabilityHint for a
 * message instead.
 */
package com.lanlevio.futureai.platform.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** One phone operation in progress; [finished] removes the notification. */
data class PhoneOperationProgress(
    val stepTitle: String,
    val message: String,
    val stepIndex: Int,
    val totalSteps: Int,
    val finished: Boolean = false,
)

/**
 * 手机操作进行中时显示一条持续通知（与界面上的 PhoneOperationTicker 对应），结束时移除。
 * 通知被系统或用户关闭时不报错，只通过 [isAvailable] / [availabilityHint] 告知界面。
 */
class AndroidPhoneOperationNotifier(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun update(progress: PhoneOperationProgress) {
        // Cancelling comes before the availability check, so a notification posted earlier is
        // still removed after notifications were turned off.
        if (progress.finished) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        if (!isAvailable()) return
        ensureChannel()
        // Both values are clamped before use, so the bar never goes past its maximum: totalSteps 0
        // becomes 1, and stepIndex 5 with 3 total steps becomes 3.
        val total = progress.totalSteps.coerceAtLeast(1)
        val index = progress.stepIndex.coerceIn(1, total)
        val builder = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("正在操作手机 · $index/$total")
            .setContentText("${progress.stepTitle} · ${progress.message}")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setProgress(total, index, false)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates; when
        // there is no launch intent, the notification simply has no tap action.
        appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let { launch ->
            builder.setContentIntent(PendingIntent.getActivity(appContext, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        // A permission revoked between the check and the post must not end the operation.
        runCatching { manager.notify(NOTIFICATION_ID, builder.build()) }
    }

    /** Notifications are allowed for the app, the runtime permission (API 33+) is granted and the channel is not muted. */
    fun isAvailable(): Boolean = notificationsAvailable(appContext, manager, CHANNEL_ID)

    fun availabilityHint(): String = when {
        isAvailable() -> "手机操作进行时会在通知栏显示进度"
        // This is reached only when notifications are unavailable; the missing permission case
        // gets its own message, and every other cause, such as the app-level switch being off or
        // the channel being muted, falls to the last branch.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ->
            "未授予通知权限；进度只在应用内显示"
        else -> "通知已关闭；进度只在应用内显示，可在系统设置中开启本应用通知"
    }

    private fun ensureChannel() {
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "手机操作进度", NotificationManager.IMPORTANCE_LOW).apply {
                description = "任务或手机操作页执行手机操作时的进度"
                setShowBadge(false)
            },
        )
    }

    companion object {
        const val CHANNEL_ID = "phone_operations"
        const val NOTIFICATION_ID = 4101
    }
}
