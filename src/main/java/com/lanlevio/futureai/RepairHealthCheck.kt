/*
 * Repairs one health check and then republishes the health state. The check id sits in
 * repairingCheckId while the repair call runs and is cleared once it returns. Then runAll is
 * called with an EVENT trigger and just that id, and the repair records, health issues and
 * proactive center events are reloaded from their sources. Each call is awaited in turn, so the
 * reloaded snapshots are read after the repair has returned.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.domain.health.HealthIssue
import com.lanlevio.futureai.domain.health.HealthMonitor
import com.lanlevio.futureai.domain.health.HealthReport
import com.lanlevio.futureai.domain.health.HealthTrigger
import com.lanlevio.futureai.domain.health.RepairRecord
import com.lanlevio.futureai.domain.health.SelfHealingEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent

/**
 * Repairs one health check through [SelfHealingEngine], then reruns that check
 * and refreshes the repair / issue / center snapshots.
 */
internal suspend fun repairHealthCheck(
    checkId: String,
    healingEngine: SelfHealingEngine,
    healthMonitor: HealthMonitor,
    repairRepository: FileRepairRepository,
    proactiveEngine: ProactiveEngine,
    repairingCheckId: MutableState<String?>,
    latestReport: MutableState<HealthReport?>,
    repairRecords: MutableState<List<RepairRecord>?>,
    healthIssues: MutableState<List<HealthIssue>?>,
    centerEvents: MutableState<List<ProactiveEvent>?>,
) {
    repairingCheckId.value = checkId
    healingEngine.attemptRepair(checkId, true)
    repairingCheckId.value = null
    // The report for the rerun of the repaired check replaces whatever report was previously
    // published as the latest one.
    latestReport.value = healthMonitor.runAll(HealthTrigger.EVENT, listOf(checkId))
    repairRecords.value = repairRepository.allRecords()
    healthIssues.value = healthMonitor.allIssues()
    centerEvents.value = proactiveEngine.center()
}
