/*
 * Declares a chat-completion backend in which only the plain complete must be implemented. Phase
 * reporting, streaming and usage-aware streaming each fall back through one another to that call,
 * and model listing and connection testing fail with a configuration error unless overridden.
 */
package com.lanlevio.futureai.domain.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.domain.model.ChatMessage

interface AiProvider {
    suspend fun complete(messages: List<ChatMessage>): AppResult<String>

    suspend fun complete(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
    ): AppResult<String> {
        // This default reports REQUESTING once, before delegating, and reports no other phase.
        onPhase(AiRequestPhase.REQUESTING)
        return complete(messages)
    }

    suspend fun listModels(): AppResult<List<String>> {
        return AppResult.failure(AppError.Configuration("当前服务商未实现模型目录读取"))
    }

    suspend fun testConnection(): AppResult<Unit> {
        return AppResult.failure(AppError.Configuration("当前服务商未实现连接测试"))
    }

    // Without native streaming, the whole completion is delivered as a single delta.
    suspend fun stream(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit = {},
        onDelta: (String) -> Unit,
    ): AppResult<String> {
        val result = complete(messages, onPhase)
        if (result is AppResult.Success) {
            // A failed result emits no delta at all.
            onDelta(result.data)
        }
        return result
    }

    /**
     * By default this passes through to stream and never calls onUsage.
     */
    suspend fun streamWithUsage(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit = {},
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit,
    ): AppResult<String> = stream(messages, onPhase, onDelta)
}
