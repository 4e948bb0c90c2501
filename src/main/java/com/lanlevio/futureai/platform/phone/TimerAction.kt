package com.lanlevio.futureai.platform.phone

import android.content.Intent
import android.provider.AlarmClock
import com.lanlevio.futureai.domain.task.PhoneActionResult

internal fun AndroidPhoneActionGateway.timerAction(seconds: Int, label: String): PhoneActionResult {
        // 86,400 seconds is 24 hours. EXTRA_LENGTH takes seconds, and the clock app still asks for
        // confirmation.
        require(seconds in 1..86_400) { "倒计时范围为 1 秒到 24 小时" }
        startSystemIntent(Intent(AlarmClock.ACTION_SET_TIMER).apply { putExtra(AlarmClock.EXTRA_LENGTH, seconds); putExtra(AlarmClock.EXTRA_MESSAGE, label.take(80)); putExtra(AlarmClock.EXTRA_SKIP_UI, false); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, "没有可处理倒计时请求的时钟应用")
        return PhoneActionResult("已打开 ${durationLabel(seconds)} 倒计时确认界面", "请在系统时钟中确认启动；CONIX AI 不会静默启动计时器")
    }
