package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.core.common.AppError

/**
 * The wording comes from ChatViewModel.errorToUserMessage, so change the text there.
 */
private fun AppError.toUserMessage(): String = ChatViewModel.errorToUserMessage(this)
