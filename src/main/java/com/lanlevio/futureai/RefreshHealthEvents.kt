/*
 * Runs all health checks with the manual trigger and stores the report in state. Each failed or
 * warning result is emitted as a health-issue event on the proactive engine. It then reloads
 * repair records, health issues and center events, so the center list is read only after every
 * emit above has returned.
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

internal suspend fun refreshHealthEvents(
    healthMonitor: HealthMonitor,
    repairRepository: FileRepairRepository,
    proactiveEngine: ProactiveEngine,
    latestReport: MutableState<HealthReport?>,
    repairRecords: MutableState<List<RepairRecord>>,
    healthIssues: MutableState<List<HealthIssue>>,
    centerEvents: MutableState<List<ProactiveEvent>>,
) {
    // If the report is null, orEmpty gives an empty list and no events are emitted. Each emitted
    // event gets the string health- plus its check id, so a check with id disk gives health-disk.
    latestReport.value = healthMonitor.runAll(HealthTrigger.MANUAL)
    // Failed checks are emitted with priority 3, warnings with 2
    latestReport.value?.results.orEmpty()
        .filter { it.status == HealthStatus.FAILED || it.status == HealthStatus.WARNING }
        .forEach { result ->
            proactiveEngine.emit(
                ProactiveEventType.HEALTH_ISSUE,
                "health-${result.checkId}",
                result.title,
                result.detail,
                if (result.status == HealthStatus.FAILED) 3 else 2,
                "CHECK",
                result.checkId,
            )
        }
    repairRecords.value = repairRepository.allRecords()
    healthIssues.value = healthMonitor.allIssues()
    // This is read last, after the loop above, so the events emitted in this call come before it.
    centerEvents.value = proactiveEngine.center()
}
