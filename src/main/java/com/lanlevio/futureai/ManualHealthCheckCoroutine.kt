/*
 * Runs a manual health check as a suspending block on a coroutine scope, then refreshes shared
 * Compose state holders from the results. The block stores the monitor's report first, raises a
 * proactive health-issue event for each failed or warning check, and then reloads the repair
 * records, the health issues and the proactive centre list. Because the reloads come after the
 * events are raised, the centre list is read after this run's events were sent. The UI reads the
 * same state holders, so each assignment here is what it sees.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.domain.health.HealthIssue
import com.lanlevio.futureai.domain.health.HealthMonitor
import com.lanlevio.futureai.domain.health.HealthReport
import com.lanlevio.futureai.domain.health.HealthStatus
import com.lanlevio.futureai.domain.health.HealthTrigger
import com.lanlevio.futureai.domain.health.RepairRecord
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import kotlinx.coroutines.CoroutineScope

private class ManualHealthCheckCoroutine(
    private val healthMonitor: HealthMonitor,
    private val repairRepository: FileRepairRepository,
    private val proactiveEngine: ProactiveEngine,
    private val latestReport: MutableState<HealthReport?>,
    private val repairRecords: MutableState<List<RepairRecord>>,
    private val healthIssues: MutableState<List<HealthIssue>>,
    private val centerEvents: MutableState<List<ProactiveEvent>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The report is read back through the state holder, and a null report or a null results
        // list skips event emission. Severity is 3 for FAILED and 2 for WARNING. The dedup key is
        // "health-" plus the check id, so check id disk gives health-disk.
        latestReport.value = healthMonitor.runAll(HealthTrigger.MANUAL)
        // Failed and warning checks are raised as proactive health issues.
        latestReport.value?.results?.filter { it.status == HealthStatus.FAILED || it.status == HealthStatus.WARNING }
            ?.forEach { result ->
                proactiveEngine.emit(
                    type = ProactiveEventType.HEALTH_ISSUE,
                    dedupKey = "health-${result.checkId}",
                    title = result.title,
                    detail = result.detail,
                    severity = if (result.status == HealthStatus.FAILED) 3 else 2,
                    relatedKind = "CHECK",
                    relatedId = result.checkId,
                )
            }
        // These reloads run only after every emit call above has returned.
        repairRecords.value = repairRepository.allRecords()
        healthIssues.value = healthMonitor.allIssues()
        // Fetched last, so the centre list is read after all events from this check were emitted.
        centerEvents.value = proactiveEngine.center()
    }
}

internal fun manualHealthCheckCoroutine(
    healthMonitor: HealthMonitor,
    repairRepository: FileRepairRepository,
    proactiveEngine: ProactiveEngine,
    latestReport: MutableState<HealthReport?>,
    repairRecords: MutableState<List<RepairRecord>>,
    healthIssues: MutableState<List<HealthIssue>>,
    centerEvents: MutableState<List<ProactiveEvent>>,
): suspend CoroutineScope.() -> Unit {
    return ManualHealthCheckCoroutine(
        healthMonitor = healthMonitor,
        repairRepository = repairRepository,
        proactiveEngine = proactiveEngine,
        latestReport = latestReport,
        repairRecords = repairRecords,
        healthIssues = healthIssues,
        centerEvents = centerEvents,
    )
}
