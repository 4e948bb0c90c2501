package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageRepository

/**
 * Logs a request that never ran: no model was available, so duration is zero.
 */
internal suspend fun recordRunRequestUsage(
    repository: UsageRepository,
    automatic: Boolean,
    requestedChoiceId: String?,
    sessionId: String,
) {
    // Append failures are discarded, so this never throws to the caller.
    runCatching {
        repository.append(
            UsageRecord(
                null,
                modelMode = if (automatic) "自动选模" else "手动选模",
                selectedModel = requestedChoiceId ?: "未选择",
                durationMs = 0,
                result = "NoModelAvailable",
                chatSessionId = sessionId,
            ),
        )
    }
}
