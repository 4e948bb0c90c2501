/*
 * Repairs one health check and writes the outcome into Compose state holders the caller owns. It
 * flags the check, attempts the repair, clears the flag, rechecks only that check, then reloads
 * repair records, issues and events.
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
 * 修复动作：在修复进行中时置位、完成后清空，再对该检测项重跑一轮健康检测，
 * 并刷新修复记录、问题列表与事件中心。
 */
suspend fun runHealthCheckRepair(
    checkId: String,
    healingEngine: SelfHealingEngine,
    healthMonitor: HealthMonitor,
    repairRepository: FileRepairRepository,
    proactiveEngine: ProactiveEngine,
    repairingCheckId: MutableState<String?>,
    latestReport: MutableState<HealthReport?>,
    repairRecords: MutableState<List<RepairRecord>>,
    healthIssues: MutableState<List<HealthIssue>>,
    centerEvents: MutableState<List<ProactiveEvent>>
) {
    // Set first so observers can show which check is busy during the repair.
    repairingCheckId.value = checkId
    healingEngine.attemptRepair(checkId, true)
    repairingCheckId.value = null
    // The one-element list limits the recheck to this check, and its report replaces the previous
    // one.
    latestReport.value = healthMonitor.runAll(HealthTrigger.EVENT, listOf(checkId))
    repairRecords.value = repairRepository.allRecords()
    healthIssues.value = healthMonitor.allIssues()
    centerEvents.value = proactiveEngine.center()
}
