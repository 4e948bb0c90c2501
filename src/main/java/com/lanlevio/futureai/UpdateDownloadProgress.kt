/*
 * Copies one download transfer update into three Compose states: the raw transfer, a capped
 * percentage and a status message.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.update.UpdateTransferProgress

internal fun updateDownloadProgress(
    transfer: UpdateTransferProgress,
    downloadTransfer: MutableState<UpdateTransferProgress?>,
    downloadProgress: MutableState<Int?>,
    updateMessage: MutableState<String?>
) {
    downloadTransfer.value = transfer
    // The displayed percent never exceeds 99 here. Verifying always shows 99, a missing percent
    // shows 0, and 120 becomes 99.
    val progress = if (transfer.stage == UpdateTransferProgress.Stage.VERIFYING) {
        99
    } else {
        transfer.percent?.coerceAtMost(99) ?: 0
    }
    downloadProgress.value = progress
    updateMessage.value =
        if (transfer.stage == UpdateTransferProgress.Stage.VERIFYING) {
            "下载完成，正在验证安装包完整性…"
        } else {
            "正在下载 APK…"
        }
}
