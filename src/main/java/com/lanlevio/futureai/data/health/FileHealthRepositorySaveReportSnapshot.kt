/*
 * Replaces the stored health report with a new snapshot that carries over the loaded issues and
 * history, setting the in-memory cache before persisting.
 */
package com.lanlevio.futureai.data.health

import com.lanlevio.futureai.domain.health.HealthReport

internal suspend fun FileHealthRepository.saveReportSnapshot(
    report: HealthReport,
): Boolean {
    val snapshot =
        FileHealthRepository.Snapshot(
            report = report,
            issues = load().issues,
            history = load().history,
        )
    cache = snapshot
    persist(snapshot)
    return true
}
