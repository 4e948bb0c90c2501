package com.lanlevio.futureai.platform.phone

import android.content.Intent
import com.lanlevio.futureai.domain.task.PhoneActionResult

internal fun AndroidPhoneActionGateway.shareTextAction(text: String): PhoneActionResult {
        require(text.isNotBlank() && text.length <= 4_000) { "分享内容不能为空且最多 4,000 个字符" }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser always shows the share sheet instead of sending straight to one default app.
        startSystemIntent(Intent.createChooser(send, "分享文本").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "无法打开系统分享面板")
        return PhoneActionResult("已打开系统分享面板", "是否发送及接收方由你在系统界面选择")
    }
