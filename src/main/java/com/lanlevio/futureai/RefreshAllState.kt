/*
 * Runs all health checks with the event trigger. It then reloads repair records, health issues,
 * proactive center events, reputation views and arena sessions into Compose state holders, so any
 * composable reading them recomposes with the new values.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.arena.FileArenaRepository
import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.health.HealthIssue
import com.lanlevio.futureai.domain.health.HealthMonitor
import com.lanlevio.futureai.domain.health.HealthReport
import com.lanlevio.futureai.domain.health.HealthTrigger
import com.lanlevio.futureai.domain.health.RepairRecord
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.reputation.ReputationView

internal suspend fun refreshAllState(
    healthMonitor: HealthMonitor,
    repairRepository: FileRepairRepository,
    proactiveEngine: ProactiveEngine,
    reputationStore: ReputationStore,
    arenaRepository: FileArenaRepository,
    latestReport: MutableState<HealthReport?>,
    repairRecords: MutableState<List<RepairRecord>>,
    healthIssues: MutableState<List<HealthIssue>>,
    centerEvents: MutableState<List<ProactiveEvent>>,
    reputationViews: MutableState<List<ReputationView>>,
    arenaSessions: MutableState<List<ArenaSession>>,
) {
    // This suspend call must return before any later line runs. The report is therefore stored
    // first, and the records and issues below are read only after this run has finished.
    latestReport.value = healthMonitor.runAll(HealthTrigger.EVENT)
    repairRecords.value = repairRepository.allRecords()
    healthIssues.value = healthMonitor.allIssues()
    centerEvents.value = proactiveEngine.center()
    reputationViews.value = reputationStore.allViews()
    // The arena sessions are assigned last. Between suspensions, state readers can see a mix of
    // fresh and earlier values.
    arenaSessions.value = arenaRepository.all()
}
