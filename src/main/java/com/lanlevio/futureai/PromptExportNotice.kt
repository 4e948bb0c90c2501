/*
 * Maps an export result to a success or failure notice on the view model.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

internal fun showPromptExportNotice(viewModel: ChatViewModel, success: Boolean) {
    viewModel.showNotice(if (success) "自定义提示词已导出" else "提示词导出失败，请重试")
}
