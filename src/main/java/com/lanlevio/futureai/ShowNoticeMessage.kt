/*
 * Forwards a notice message to the chat view model's showNotice unchanged.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

internal fun showNoticeMessage(viewModel: ChatViewModel, message: String): Unit = viewModel.showNotice(message)
