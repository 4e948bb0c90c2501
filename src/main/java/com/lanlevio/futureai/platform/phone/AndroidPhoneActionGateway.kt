/*
 * Carries out phone requests through Android system services and intents. Status reads and media
 * volume go directly to BatteryManager, AudioManager and ConnectivityManager, and copies go
 * directly to ClipboardManager. Alarms, timers, sharing and settings pages go out as intents
 * through startSystemIntent, which turns a missing handler into an IllegalStateException carrying
 * a user-facing message. Each action checks its input with require first, so bad arguments surface
 * as IllegalArgumentException before any system call. Each success returns a PhoneActionResult
 * with a summary and a follow-up line.
 */
package com.lanlevio.futureai.platform.phone

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.AlarmClock
import android.provider.Settings
import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult
import com.lanlevio.futureai.domain.task.PhoneDeviceStatus
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 通过 Android 系统接口执行手机操作。会改变系统状态的请求（闹钟、倒计时、分享、设置页）都交给系统界面，
 * 由用户在那里确认；屏幕操作沿用接口的默认实现（没有屏幕操作服务时失败）。
 */
class AndroidPhoneActionGateway(context: Context) : PhoneActionGateway {
    /**
     * Because this is the application context, every intent started from it needs
     * FLAG_ACTIVITY_NEW_TASK, which each caller of startSystemIntent adds.
     */
    internal val appContext: Context = context.applicationContext

    override suspend fun readStatus(): PhoneDeviceStatus {
        val battery = appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // getIntProperty gives Integer.MIN_VALUE when the level is unknown.
        val level = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
        val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // This uses the same percent mapping as mediaVolumeAction; for example, level 7 of 15
        // steps is 46.7%, reported as 47.
        val volume = ((audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f) / maximum).roundToInt().coerceIn(0, 100)
        val model = Build.MODEL.orEmpty()
        val manufacturer = Build.MANUFACTURER.orEmpty()
        // The manufacturer is prefixed only when the model name does not already start with it
        // (ignoring case), so it is not repeated; an empty manufacturer leaves just the model
        // after trim.
        return PhoneDeviceStatus(
            device = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model".trim(),
            androidVersion = Build.VERSION.RELEASE.orEmpty(),
            batteryPercent = level,
            charging = battery?.isCharging ?: false,
            network = networkLabel(),
            mediaVolumePercent = volume,
            locale = Locale.getDefault().toLanguageTag(),
        )
    }

    override suspend fun setMediaVolume(percent: Int): PhoneActionResult = mediaVolumeAction(percent)

    override suspend fun openSystemSettings(page: String): PhoneActionResult {
        // Keys are matched after trimming and lowercasing with Locale.ROOT, so " WiFi " finds
        // "wifi"; an unknown key throws before any intent is built.
        val (action, title) = SETTINGS_PAGES[page.trim().lowercase(Locale.ROOT)]
            ?: throw IllegalArgumentException("不支持的设置页面：$page")
        val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // These two pages are per-app, so they need this app's package: one takes it as a package:
        // URI and the other as an extra; all other pages open as plain actions.
        when (action) {
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS -> intent.data = Uri.parse("package:${appContext.packageName}")
            Settings.ACTION_APP_NOTIFICATION_SETTINGS -> intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
        }
        startSystemIntent(intent, "无法打开$title")
        // This line is reached only when the start succeeded, because startSystemIntent throws
        // otherwise.
        return PhoneActionResult("已打开$title", "更改由你在系统设置中完成")
    }

    override suspend fun requestAlarm(hour: Int, minute: Int, label: String): PhoneActionResult = alarmAction(hour, minute, label)

    override suspend fun requestTimer(seconds: Int, label: String): PhoneActionResult = timerAction(seconds, label)

    override suspend fun copyText(text: String): PhoneActionResult {
        // Unlike shareText, whitespace-only text is accepted here; only the empty string is
        // rejected.
        require(text.isNotEmpty()) { "复制内容不能为空" }
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        // The count shown is text.length, which counts UTF-16 units rather than visible
        // characters.
        return PhoneActionResult("已复制 ${text.length} 个字符到剪贴板", "可在任意输入框中粘贴")
    }

    override suspend fun shareText(text: String): PhoneActionResult = shareTextAction(text)

    /**
     * Starts a system screen from the application context; when no app handles the intent, the
     * failure carries [failureMessage].
     */
    internal fun startSystemIntent(intent: Intent, failureMessage: String) {
        try {
            appContext.startActivity(intent)
        } catch (missing: ActivityNotFoundException) {
            // The original exception is kept as the cause.
            throw IllegalStateException(failureMessage, missing)
        }
    }

    /** E.g. 3900 → "1 小时 5 分", 45 → "45 秒". */
    internal fun durationLabel(seconds: Int): String {
        val hours = seconds / 3_600
        val minutes = seconds % 3_600 / 60
        val rest = seconds % 60
        return buildList {
            if (hours > 0) add("$hours 小时")
            if (minutes > 0) add("$minutes 分")
            // The isEmpty() check guarantees at least one part, so 0 gives "0 秒" instead of an
            // empty string, while 3600 gives just "1 小时".
            if (rest > 0 || isEmpty()) add("$rest 秒")
        }.joinToString(" ")
    }

    /**
     * Any exception during the lookup yields 未知 instead of failing readStatus; a network with
     * several transports gets the first matching label in this order.
     */
    private fun networkLabel(): String = runCatching {
        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        when {
            capabilities == null -> "无网络"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "其他网络"
        }
    }.getOrDefault("未知")

    /**
     * Unlike the alarm, timer, share and settings actions, this changes system state directly,
     * without a system screen for the user to confirm.
     */
    private fun mediaVolumeAction(percent: Int): PhoneActionResult {
        require(percent in 0..100) { "媒体音量必须为 0–100%" }
        val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A floor of 1 keeps the division below from dividing by zero.
        val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // Percent maps to the nearest step, e.g. 50% of 15 steps is 7.5, which rounds to 8. Flags
        // 0 shows no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (percent * maximum / 100f).roundToInt().coerceIn(0, maximum), 0)
        // The level is read back from the system, not taken from the request.
        val actual = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // For example, level 8 of 15 steps reads back as 53%, which can differ from the requested
        // percent.
        val actualPercent = ((actual * 100f) / maximum).roundToInt().coerceIn(0, 100)
        return PhoneActionResult("媒体音量已调整至约 $actualPercent%", "系统音量级数 $actual/$maximum")
    }

    /**
     * Labels are cut to 80 characters. EXTRA_SKIP_UI false keeps the clock app's confirmation screen,
     * so nothing is saved without the user.
     */
    private fun alarmAction(hour: Int, minute: Int, label: String): PhoneActionResult {
        // Validation runs before the intent is started, so an invalid time never opens the clock
        // app.
        require(hour in 0..23 && minute in 0..59) { "闹钟时间无效" }
        startSystemIntent(Intent(AlarmClock.ACTION_SET_ALARM).apply { putExtra(AlarmClock.EXTRA_HOUR, hour); putExtra(AlarmClock.EXTRA_MINUTES, minute); putExtra(AlarmClock.EXTRA_MESSAGE, label.take(80)); putExtra(AlarmClock.EXTRA_SKIP_UI, false); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, "没有可处理闹钟请求的时钟应用")
        // %02d pads each part with a leading zero, so 7 and 5 show as 07:05.
        return PhoneActionResult("已打开 %02d:%02d 闹钟确认界面".format(hour, minute), "请在系统时钟中确认保存；CONIX AI 不会静默创建闹钟")
    }

    private fun timerAction(seconds: Int, label: String): PhoneActionResult {
        // 86,400 seconds is 24 hours. EXTRA_LENGTH takes seconds, and the clock app still asks for
        // confirmation.
        require(seconds in 1..86_400) { "倒计时范围为 1 秒到 24 小时" }
        // The label is cut to 80 characters as for alarms, and EXTRA_SKIP_UI false keeps the
        // confirmation screen.
        startSystemIntent(Intent(AlarmClock.ACTION_SET_TIMER).apply { putExtra(AlarmClock.EXTRA_LENGTH, seconds); putExtra(AlarmClock.EXTRA_MESSAGE, label.take(80)); putExtra(AlarmClock.EXTRA_SKIP_UI, false); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, "没有可处理倒计时请求的时钟应用")
        return PhoneActionResult("已打开 ${durationLabel(seconds)} 倒计时确认界面", "请在系统时钟中确认启动；CONIX AI 不会静默启动计时器")
    }

    private fun shareTextAction(text: String): PhoneActionResult {
        require(text.isNotBlank() && text.length <= 4_000) { "分享内容不能为空且最多 4,000 个字符" }
        // The text is sent as EXTRA_TEXT with MIME type text/plain, so the chooser offers only
        // apps that accept plain text.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser always shows the share sheet instead of sending straight to one default app.
        startSystemIntent(Intent.createChooser(send, "分享文本").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "无法打开系统分享面板")
        return PhoneActionResult("已打开系统分享面板", "是否发送及接收方由你在系统界面选择")
    }

    /**
     * linkedMapOf keeps insertion order, so iterating SETTINGS_PAGES lists the pages in the order
     * written here.
     */
    companion object {
        /** Page keys accepted by [openSystemSettings], with the intent action and a display name. */
        val SETTINGS_PAGES: Map<String, Pair<String, String>> = linkedMapOf(
            "settings" to (Settings.ACTION_SETTINGS to "系统设置"),
            "wifi" to (Settings.ACTION_WIFI_SETTINGS to "Wi-Fi 设置"),
            "bluetooth" to (Settings.ACTION_BLUETOOTH_SETTINGS to "蓝牙设置"),
            "display" to (Settings.ACTION_DISPLAY_SETTINGS to "显示设置"),
            "sound" to (Settings.ACTION_SOUND_SETTINGS to "声音设置"),
            "battery" to (Settings.ACTION_BATTERY_SAVER_SETTINGS to "省电设置"),
            "location" to (Settings.ACTION_LOCATION_SOURCE_SETTINGS to "位置设置"),
            "accessibility" to (Settings.ACTION_ACCESSIBILITY_SETTINGS to "无障碍设置"),
            "notifications" to (Settings.ACTION_APP_NOTIFICATION_SETTINGS to "本应用通知设置"),
            "app" to (Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "本应用信息"),
        )
    }
}
