/*
 * Appends the usage record of a stopped request and discards any exception the repository throws.
 */
package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageRepository

internal suspend fun appendStoppedRequestUsage(repository: UsageRepository, record: UsageRecord) {
    runCatching { repository.append(record) }
}
