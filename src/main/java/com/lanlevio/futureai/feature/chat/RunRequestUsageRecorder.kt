/*
 * Appends a usage record for a run that found no model, labelled by whether the selection was
 * automatic or manual.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageRepository

internal suspend fun recordRunRequestUsage(
    repository: UsageRepository,
    automatic: Boolean,
    requestedChoiceId: String?,
    sessionId: String,
) {
    // runCatching discards any failure from append, so a storage error never reaches the caller.
    runCatching {
        repository.append(
            UsageRecord(
                null,
                providerName = if (automatic) "自动选模" else "手动选模",
                model = requestedChoiceId ?: "未选择",
                durationMs = 0,
                errorType = "NoModelAvailable",
                sessionId = sessionId,
            ),
        )
    }
}
