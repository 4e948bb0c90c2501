/*
 * Sets the settings message after a chat-history clear, deleting attachments only once the save
 * has succeeded.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.feature.chat.ChatViewModel

suspend fun chatHistoryNotice(saved: Boolean, viewModel: ChatViewModel, settingsOperationMessage: MutableState<String>, activity: MainActivity) {
    if (!saved) {
        // A notice containing the read-failure text marks a halted clear; a null or other notice
        // gets the write-failure message.
        settingsOperationMessage.value = if (viewModel.state.notice?.contains("读取失败") == true) {
            "聊天历史读取失败，已暂停清除以保护原数据"
        } else {
            "聊天历史写入失败；请检查存储空间后重试"
        }
        return
    }
    val removed = attachmentsRemoved(activity)
    settingsOperationMessage.value = if (removed) {
        "聊天历史与引用附件已清除"
    } else {
        "聊天记录已清除，但部分附件文件清理失败"
    }
}
