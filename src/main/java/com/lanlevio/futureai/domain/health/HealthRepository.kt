/*
 * Suspending storage contract for health reports, issues and per-check history. Saving a report
 * returns whether it succeeded, while issue upserts, history appends and clearing return nothing.
 */
package com.lanlevio.futureai.domain.health

/** 健康检查报告、问题与历史的持久化边界。 */
interface HealthRepository {
    suspend fun latestReport(): HealthReport?
    suspend fun saveReport(report: HealthReport): Boolean
    suspend fun allIssues(): List<HealthIssue>
    suspend fun openIssues(): List<HealthIssue>
    suspend fun upsertIssue(issue: HealthIssue)
    suspend fun historyFor(checkId: String): List<HealthHistoryEntry>
    suspend fun appendHistory(checkId: String, entry: HealthHistoryEntry)
    suspend fun clear()
}
