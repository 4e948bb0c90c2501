/*
 * Builds a scrolling Compose page that shows the phone's status and runs phone actions through the
 * gateway: setting media volume, opening settings pages, requesting alarms and timers, copying or
 * sharing text, and screen control. Page state lives in remembered states. A gateway-keyed effect
 * checks notification availability and reads the status once. Every action button goes through the
 * local operate function, which allows one operation at a time, reports progress on screen and
 * through the notifier, shows the result or failure text as the message, and then reads the status
 * again. The private composables at the end only lay out panels, status rows and text fields.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.task.PhoneActionGateway
import com.lanlevio.futureai.domain.task.PhoneActionResult
import com.lanlevio.futureai.domain.task.PhoneDeviceStatus
import com.lanlevio.futureai.platform.notify.AndroidPhoneOperationNotifier
import com.lanlevio.futureai.platform.notify.PhoneOperationProgress
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText
import com.lanlevio.futureai.ui.theme.contentPanel
import kotlinx.coroutines.launch

/**
 * 手机操作页：设备状态、媒体音量、系统设置页、闹钟、倒计时、复制与分享文本、屏幕操作。
 * 改变系统状态的请求都交给系统界面确认；操作进行时显示进度条并（可用时）发出持续通知。
 * [preloadedStatus] is the status the root read in advance (producePreloadedPhoneStatus), shown
 * until the page reads its own; [onOpenTaskCenter] opens the task centre, which returns here.
 */
@Composable
fun PhoneOperationsScreen(
    gateway: PhoneActionGateway,
    notifier: AndroidPhoneOperationNotifier,
    preloadedStatus: PhoneDeviceStatus?,
    onOpenTaskCenter: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    val scope = rememberCoroutineScope()
    // Starts as the preloaded status and may be null; while it is null the Device status section
    // shows "Reading…" instead of the rows.
    val status = remember { mutableStateOf(preloadedStatus) }
    // The slider's starting position is the preloaded media volume as a float, or 50f when there
    // is no preloaded status; for example, 35 becomes 35f.
    val volume = remember { mutableStateOf(preloadedStatus?.mediaVolumePercent?.toFloat() ?: 50f) }
    // Null hides the message row; operate sets it to the result or error text of the last action.
    val message = remember { mutableStateOf<String?>(null) }
    // Both stay false and empty until refreshNotifications first runs in the effect below.
    val notificationAvailable = remember { mutableStateOf(false) }
    val notificationHint = remember { mutableStateOf("") }
    // These are kept as state objects rather than delegated values because LabelField and the
    // action helpers take the MutableState itself.
    val alarmLabel = remember { mutableStateOf("") }
    val timerLabel = remember { mutableStateOf("") }
    val targetText = remember { mutableStateOf("") }
    val targetPackage = remember { mutableStateOf("") }
    // Kept as raw digit strings, since NumberField strips everything else, and parsed into numbers
    // at each recomposition where the buttons are built.
    var alarmHour by remember { mutableStateOf("7") }
    var alarmMinute by remember { mutableStateOf("30") }
    var timerMinutes by remember { mutableStateOf("10") }
    var text by remember { mutableStateOf("") }
    // Title of the operation in flight, or null when idle. It is the single guard that disables
    // every action button and shows the ticker.
    var running by remember { mutableStateOf<String?>(null) }
    // Updated from the header's reported height; the first list item uses it as top padding so the
    // content starts below the header.
    var headerHeight by remember { mutableStateOf(88.dp) }
    // Keyed on notifier, so the same callback is reused across recompositions and rebuilt only for
    // a different notifier. It serves both the launch check and the "Check again" button.
    val refreshNotifications = remember(notifier) {
        refreshNotificationAvailabilityCallback(notifier, notificationAvailable, notificationHint)
    }
    // Resolved during composition and captured by operate and the ticker, so both show the same
    // text.
    val waitingText = appText("等待系统响应", "Waiting for the system")

    // Runs on first composition and again only if a different gateway is passed. The notification
    // check comes first, then the status read.
    LaunchedEffect(gateway) {
        refreshNotifications()
        refreshPhoneStatus(gateway, status, volume, message)
    }

    /** One operation at a time: progress on screen and in the notification, the result as a message. */
    fun operate(title: String, action: suspend () -> PhoneActionResult) {
        // Drops a second request while one runs. Buttons are also disabled through running, but
        // this also catches a tap that lands before that recomposition.
        if (running != null) return
        running = title
        // Uses the composition's coroutine scope, which is cancelled when the screen leaves
        // composition.
        scope.launch {
            // Each operation is reported as a single step, step 1 of 1.
            notifier.update(PhoneOperationProgress(title, waitingText, 1, 1))
            // Success becomes "summary · detail". Failure becomes the exception message, or the
            // class's simple name when the message is null; for example, an IllegalStateException
            // without a message shows "IllegalStateException".
            message.value = runCatching { action() }.fold(
                onSuccess = { "${it.summary} · ${it.detail}" },
                onFailure = { it.message ?: it.javaClass.simpleName },
            )
            // The same title with finished = true and an empty message closes out the progress
            // that was started above.
            notifier.update(PhoneOperationProgress(title, "", 1, 1, finished = true))
            // Cleared before the status reread, so the buttons re-enable without waiting for it.
            running = null
            // Reread after every operation, whether it succeeded or failed, so the status panel
            // follows whatever the action may have changed.
            refreshPhoneStatus(gateway, status, volume, message)
        }
    }

    LiquidStage(
        modifier = modifier.fillMaxSize().systemBarsPadding(),
        header = {
            GatherPageHeader(
                title = appText("手机操作", "Phone operations"),
                subtitle = appText("本机系统接口 · 需要时由你确认", "This phone's system APIs · you confirm where needed"),
                onBack = onBack,
                onHeightChanged = { headerHeight = it },
                actions = {
                    GatherTextButton(onClick = onOpenTaskCenter) {
                        Text(appText("任务中心", "Task centre"), color = spec.cyan, fontSize = 12.sp)
                    }
                },
            )
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { Spacer(Modifier.padding(top = headerHeight)) }
            // The ticker item exists only while an operation is running, and it mirrors operate's
            // single step.
            running?.let { title ->
                item { PhoneOperationTicker(stepTitle = title, message = waitingText, stepIndex = 1, totalSteps = 1) }
            }
            message.value?.let { text ->
                item { Text(text, color = spec.text, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
            }
            item {
                Section(appText("设备状态", "Device status")) {
                    // Read once so the null check and the rows below use the same snapshot.
                    val current = status.value
                    if (current == null) {
                        Text(appText("正在读取…", "Reading…"), color = spec.muted, fontSize = 12.sp)
                    } else {
                        StatusLine(appText("设备", "Device"), current.device)
                        StatusLine("Android", current.androidVersion)
                        // Battery text combines the percent with the charging flag; for example,
                        // 80 while charging gives "80% · charging", and a null percent gives
                        // "Unknown".
                        StatusLine(
                            appText("电量", "Battery"),
                            (current.batteryPercent?.let { "$it%" } ?: appText("未知", "Unknown")) +
                                if (current.charging) appText(" · 充电中", " · charging") else "",
                        )
                        StatusLine(appText("网络", "Network"), current.network)
                        StatusLine(appText("媒体音量", "Media volume"), "${current.mediaVolumePercent}%")
                        StatusLine(appText("语言", "Locale"), current.locale)
                    }
                    // Launches the status read directly rather than through operate, so it works
                    // while an operation runs and posts no notification.
                    GatherTextButton(onClick = { scope.launch { refreshPhoneStatus(gateway, status, volume, message) } }) {
                        Text(appText("刷新", "Refresh"), fontSize = 12.sp)
                    }
                }
            }
            item {
                Section(appText("进度通知", "Progress notification")) {
                    // The hint uses the warning colour when notifications are unavailable and the
                    // muted colour otherwise.
                    Text(
                        notificationHint.value,
                        color = if (notificationAvailable.value) spec.muted else spec.warning,
                        fontSize = 12.sp,
                    )
                    GatherTextButton(onClick = refreshNotifications) { Text(appText("重新检查", "Check again"), fontSize = 12.sp) }
                }
            }
            item {
                val setVolumeTitle = appText("设置媒体音量", "Set media volume")
                Section(appText("媒体音量", "Media volume")) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Moving the slider only changes the local volume state. Nothing reaches
                        // the system until Apply passes this state to setVolumeAction.
                        Slider(
                            value = volume.value,
                            onValueChange = { volume.value = it },
                            valueRange = 0f..100f,
                            modifier = Modifier.weight(1f),
                            colors = SliderDefaults.colors(thumbColor = spec.accent, activeTrackColor = spec.accent, inactiveTrackColor = spec.surfaceTint),
                        )
                        // toInt truncates, so 42.9 is shown as 42%.
                        Text("${volume.value.toInt()}%", color = spec.text, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                    GatherButton(onClick = { operate(setVolumeTitle) { setVolumeAction(gateway, volume) } }, enabled = running == null) {
                        Text(appText("应用", "Apply"))
                    }
                }
            }
            item {
                val openTitle = appText("打开系统设置", "Open system settings")
                Section(appText("系统设置页", "System settings")) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each pair is a page key for openSettingsPage and its button label. All
                        // of these buttons share the same operation title.
                        listOf(
                            "wifi" to appText("Wi-Fi", "Wi-Fi"),
                            "bluetooth" to appText("蓝牙", "Bluetooth"),
                            "display" to appText("显示", "Display"),
                            "sound" to appText("声音", "Sound"),
                            "battery" to appText("省电", "Battery saver"),
                            "location" to appText("位置", "Location"),
                            "notifications" to appText("通知", "Notifications"),
                            "settings" to appText("全部设置", "All settings"),
                        ).forEach { (page, label) ->
                            GatherTextButton(onClick = { operate(openTitle) { openSettingsPage(gateway, page) } }, enabled = running == null) {
                                Text(label, fontSize = 12.sp)
                            }
                        }
                    }
                    GatherTextButton(onClick = { operate(openTitle) { openAccessibilitySettings(gateway) } }, enabled = running == null) {
                        Text(appText("无障碍设置（屏幕操作服务）", "Accessibility settings (screen control service)"), fontSize = 12.sp)
                    }
                }
            }
            item {
                val alarmTitle = appText("请求闹钟", "Request an alarm")
                Section(appText("闹钟", "Alarm")) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NumberField(alarmHour, { alarmHour = it }, appText("时", "Hour"), Modifier.weight(1f))
                        NumberField(alarmMinute, { alarmMinute = it }, appText("分", "Minute"), Modifier.weight(1f))
                    }
                    LabelField(alarmLabel, appText("备注（可选）", "Label (optional)"))
                    // Parsed on every recomposition without a range check here; "99" hour still
                    // enables the button, while an empty field gives null and disables it.
                    // NumberField's five-digit cap keeps toIntOrNull from overflowing.
                    val hour = alarmHour.trim().toIntOrNull()
                    val minute = alarmMinute.trim().toIntOrNull()
                    GatherButton(
                        onClick = { operate(alarmTitle) { requestAlarmAction(gateway, hour, minute, alarmLabel) } },
                        enabled = running == null && hour != null && minute != null,
                    ) { Text(appText("在时钟中确认", "Confirm in Clock")) }
                }
            }
            item {
                val timerTitle = appText("请求倒计时", "Request a timer")
                Section(appText("倒计时", "Timer")) {
                    NumberField(timerMinutes, { timerMinutes = it }, appText("分钟", "Minutes"), Modifier.fillMaxWidth())
                    LabelField(timerLabel, appText("备注（可选）", "Label (optional)"))
                    // Minutes are converted to seconds, so "10" gives 600. The largest five-digit
                    // input, 99999, gives 5999940, which still fits in an Int.
                    val seconds = timerMinutes.trim().toIntOrNull()?.times(60)
                    GatherButton(
                        onClick = { operate(timerTitle) { requestTimerAction(gateway, seconds, timerLabel) } },
                        enabled = running == null && seconds != null,
                    ) { Text(appText("在时钟中确认", "Confirm in Clock")) }
                }
            }
            item {
                val copyTitle = appText("复制文本", "Copy text")
                val shareTitle = appText("分享文本", "Share text")
                Section(appText("文本", "Text")) {
                    GatherOutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(appText("要复制或分享的文本", "Text to copy or share")) },
                        minLines = 2,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copy accepts any non-empty text, whitespace included, while Share needs
                        // non-blank text. Both pass a lambda, so the text is read when the action
                        // runs.
                        GatherButton(onClick = { operate(copyTitle) { copyPhoneText(gateway) { text } } }, enabled = running == null && text.isNotEmpty()) {
                            Text(appText("复制", "Copy"))
                        }
                        GatherButton(onClick = { operate(shareTitle) { sharePhoneText(gateway) { text } } }, enabled = running == null && text.isNotBlank()) {
                            Text(appText("分享", "Share"))
                        }
                    }
                }
            }
            item {
                val screenTitle = appText("屏幕操作", "Screen control")
                Section(screenTitle) {
                    Text(
                        appText("需要在无障碍设置中开启屏幕操作服务。", "Needs the screen control service turned on in accessibility settings."),
                        color = spec.muted,
                        fontSize = 12.sp,
                    )
                    LabelField(targetText, appText("目标文字", "Target text"))
                    LabelField(targetPackage, appText("预期应用包名（可选）", "Expected app package (optional)"))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the tap action requires target text. Back and stop are enabled
                        // whenever nothing is running, and both share the screen control title.
                        GatherButton(onClick = { operate(screenTitle) { controlScreenAction(gateway, "click", targetText, targetPackage) } }, enabled = running == null && targetText.value.isNotBlank()) {
                            Text(appText("点击目标", "Tap target"))
                        }
                        GatherTextButton(onClick = { operate(screenTitle) { controlScreenAction(gateway, "back", targetText, targetPackage) } }, enabled = running == null) {
                            Text(appText("返回", "Back"), fontSize = 12.sp)
                        }
                        GatherTextButton(onClick = { operate(screenTitle) { stopScreenAction(gateway) } }, enabled = running == null) {
                            Text(appText("停止屏幕操作", "Stop screen control"), fontSize = 12.sp)
                        }
                    }
                }
            }
            // Bottom spacer so the last panel can scroll clear of the screen edge.
            item { Spacer(Modifier.padding(bottom = 24.dp)) }
        }
    }
}

/**
 * Panel with a semi-bold title followed by the caller's content in a column spaced 6 dp apart.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    val spec = LocalLiquidSpec.current
    Column(
        modifier = Modifier.fillMaxWidth().contentPanel(ContinuousCornerShape(18.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = spec.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/**
 * The label takes all remaining width through weight, which pushes the value to the row's end.
 */
@Composable
private fun StatusLine(label: String, value: String) {
    val spec = LocalLiquidSpec.current
    Row {
        Text(label, color = spec.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = spec.text, fontSize = 12.sp)
    }
}

/**
 * Keeps only digits and at most five of them; for example, typing "12a:345678" stores "12345".
 * This bounds the integer parsing done by the alarm and timer sections.
 */
@Composable
private fun NumberField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier) {
    GatherOutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter { c -> c.isDigit() }.take(5)) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/**
 * Reads and writes the passed state directly, so the caller's state object always holds the
 * current text.
 */
@Composable
private fun LabelField(state: MutableState<String>, label: String) {
    GatherOutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
}
