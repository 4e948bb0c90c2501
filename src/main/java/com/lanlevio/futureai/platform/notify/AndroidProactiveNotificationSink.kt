/*
 * Posts each proactive event as its own system notification and reports whether it was delivered.
 * notify returns false without posting when notificationsAvailable says no. Otherwise it creates
 * the channel on first use and builds a notification that opens the app's launch screen when
 * tapped. It posts under a fixed tag with an ID taken from the event ID's hash, so a repeated
 * event replaces its earlier notification. notificationsAvailable is shared with the phone
 * operation notifier.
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
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveNotificationSink

/**
 * 把提醒中心的新事件发成系统通知（每个事件一条，按 eventId 区分）。通知被关闭、未授予
 * POST_NOTIFICATIONS（API 33+）或渠道被静音时返回 false，事件记为 notificationDegraded，
 * 只在应用内的提醒中心显示。
 */
class AndroidProactiveNotificationSink(context: Context) : ProactiveNotificationSink {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override suspend fun notify(event: ProactiveEvent): Boolean {
        if (!notificationsAvailable(appContext, manager, CHANNEL_ID)) return false
        ensureChannel()
        // Severity 3 and above gets the error icon and lower values get the generic one; setWhen
        // shows the event's last-seen time rather than the posting time.
        val builder = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(if (event.severity >= 3) android.R.drawable.stat_notify_error else android.R.drawable.stat_notify_more)
            .setContentTitle(event.title)
            .setContentText(event.detail)
            .setStyle(Notification.BigTextStyle().bigText(event.detail))
            .setAutoCancel(true)
            .setWhen(event.lastSeenAtMs)
            .setShowWhen(true)
        // The request code is the event ID's hash, which gives each event its own PendingIntent
        // instead of one shared slot that FLAG_UPDATE_CURRENT would overwrite.
        appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    appContext,
                    event.eventId.hashCode(),
                    launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        // A permission revoked between the check and the post counts as not delivered.
        return runCatching { manager.notify(TAG, event.eventId.hashCode(), builder.build()) }.isSuccess
    }

    private fun ensureChannel() {
        // An existing channel is left as it is, so its importance stays whatever the user or the
        // system set.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "提醒中心", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "健康问题、任务失败与可用更新"
            },
        )
    }

    companion object {
        const val CHANNEL_ID = "proactive_events"
        const val TAG = "proactive"
    }
}

/** Notifications are allowed for the app, the runtime permission (API 33+) is granted and [channelId] is not muted. */
internal fun notificationsAvailable(context: Context, manager: NotificationManager, channelId: String): Boolean {
    if (!manager.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return false
    val channel = manager.getNotificationChannel(channelId)
    // A channel that does not exist yet counts as available, because both callers create it right
    // after this check; only IMPORTANCE_NONE, meaning the channel is muted, returns false.
    return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
}
