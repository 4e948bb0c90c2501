/*
 * A function object that stores each reported token usage in a shared AtomicReference, so only the
 * latest value is kept.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.ai.AiTokenUsage
import java.util.concurrent.atomic.AtomicReference

internal class TokenUsageSink(
    private val target: AtomicReference<AiTokenUsage>,
) : (AiTokenUsage) -> Unit {
    override fun invoke(usage: AiTokenUsage) {
        target.set(usage)
    }
}
