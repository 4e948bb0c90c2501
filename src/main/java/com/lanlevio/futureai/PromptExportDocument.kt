/*
 * Writes the pending prompt export JSON as UTF-8 to a chosen document Uri, then posts a success or
 * failure notice on the main thread.
 */
package com.lanlevio.futureai

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.feature.chat.ChatViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPromptDocument(
    activity: MainActivity,
    target: Uri,
    pendingPromptExport: MutableState<String?>,
    viewModel: ChatViewModel
) {
    val success = runCatching {
        // A null stream throws, so it fails like any write error.
        activity.contentResolver.openOutputStream(target)?.use { output ->
            val json = MainActivity.readPendingPromptExport(pendingPromptExport)
            output.write(json.toByteArray(Charsets.UTF_8))
        } ?: error("无法写入所选位置")
    }.isSuccess
    withContext(Dispatchers.Main) { showPromptExportNotice(viewModel, success) }
}
