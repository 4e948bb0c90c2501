/*
 * Suspending storage contract: load a usage snapshot, append records, clear.
 */
package com.lanlevio.futureai.domain.usage

interface UsageRepository {
    suspend fun load(): UsageSnapshot
    suspend fun append(record: UsageRecord)
    /**
     * Default does nothing, so implementers need not override it.
     */
    suspend fun clear() = Unit
}
