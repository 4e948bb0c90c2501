/*
 * Stands in as an AiProvider for protocols without an implementation; every completion fails with
 * a configuration error naming the protocol, and no network call is made.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.model.ChatMessage

internal class UnsupportedProtocolProvider(
    private val protocol: ProviderProtocol,
) : AiProvider {
    override suspend fun complete(messages: List<ChatMessage>): AppResult<String> =
        AppResult.failure(
            AppError.Configuration("尚未实现 ${protocol.name} 协议；请求未发送"),
        )
}
