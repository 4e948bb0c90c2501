/*
 * Builds the Runnable that performs one blocking provider call outside the coroutine and hands its
 * AppResult back to the suspended caller. It reports REQUESTING, then calls execute with a
 * live-activity check and a callback that reports RECEIVING_REPLY. Finally it resumes the
 * continuation with the result.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiRequestPhase
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import kotlinx.coroutines.CancellableContinuation
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

@Suppress("LongParameterList")
internal fun providerExecuteRunnable(
    provider: OpenAiCompatProvider,
    config: AiChatConfig,
    messages: List<ChatMessage>,
    connectionRef: AtomicReference<HttpURLConnection?>,
    streaming: Boolean,
    onDelta: (String) -> Unit,
    onPhase: (AiRequestPhase) -> Unit,
    continuation: CancellableContinuation<AppResult<String>>,
    onUsage: (AiTokenUsage) -> Unit,
): Runnable = Runnable {
    // Skips the whole request if the continuation was cancelled before the runnable ran, so
    // nothing is sent and nothing is resumed.
    if (continuation.isActive) {
        onPhase(AiRequestPhase.REQUESTING)
        val result = provider.execute(
            config,
            messages,
            connectionRef,
            isContinuationActive(continuation),
            streaming,
            onDelta,
            onUsage,
            onPhaseReceivingReply(onPhase),
        )
        try {
            continuation.resume(result)
        } catch (e: IllegalStateException) {
            // A continuation cancelled meanwhile may reject the result; only rethrow while still active.
            if (continuation.isActive) throw e
        }
    }
}
