package com.lanlevio.futureai.platform.phone

import android.content.Intent
import android.provider.AlarmClock
import com.lanlevio.futureai.domain.task.PhoneActionResult

/**
 * Labels are cut to 80 characters. EXTRA_SKIP_UI false keeps the clock app's confirmation screen,
 * so nothing is saved without the user.
 */
internal fun AndroidPhoneActionGateway.alarmAction(hour: Int, minute: Int, label: String): PhoneActionResult {
        require(hour in 0..23 && minute in 0..59) { "闹钟时间无效" }
        startSystemIntent(Intent(AlarmClock.ACTION_SET_ALARM).apply { putExtra(AlarmClock.EXTRA_HOUR, hour); putExtra(AlarmClock.EXTRA_MINUTES, minute); putExtra(AlarmClock.EXTRA_MESSAGE, label.take(80)); putExtra(AlarmClock.EXTRA_SKIP_UI, false); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, "没有可处理闹钟请求的时钟应用")
        return PhoneActionResult("已打开 %02d:%02d 闹钟确认界面".format(hour, minute), "请在系统时钟中确认保存；CONIX AI 不会静默创建闹钟")
    }
