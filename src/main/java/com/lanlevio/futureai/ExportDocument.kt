/*
 * Writes the pending export text as UTF-8 to the chosen URI. It then shows a success or failure
 * notice on the main thread.
 */
package com.lanlevio.futureai

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.feature.chat.ChatViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDocument(
    activity: MainActivity,
    uri: Uri,
    pendingExport: MutableState<String>,
    viewModel: ChatViewModel,
) {
    // A null stream raises through error(), so both a null stream and a write exception end up as
    // a failed save.
    val saved = runCatching {
        activity.contentResolver.openOutputStream(uri)?.use { output ->
            output.write(pendingExport.value.toByteArray(Charsets.UTF_8))
        } ?: error("无法写入所选位置")
    }.isSuccess

    // The notice is posted on the Main dispatcher.
    withContext(Dispatchers.Main) {
        viewModel.showNotice(if (saved) "会话已导出" else "导出失败，请重试")
    }
}
