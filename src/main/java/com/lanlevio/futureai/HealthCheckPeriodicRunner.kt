package com.lanlevio.futureai

import com.lanlevio.futureai.domain.health.HealthMonitor
import com.lanlevio.futureai.domain.health.HealthStatus
import com.lanlevio.futureai.domain.health.HealthTrigger
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import com.lanlevio.futureai.platform.schedule.PeriodicHealthRunner

/**
 * Raises a proactive HEALTH_ISSUE event for selected results of one health run.
 */
class HealthCheckPeriodicRunner(
    private val healthMonitor: HealthMonitor,
    private val proactiveEngine: ProactiveEngine,
) : PeriodicHealthRunner {
    override suspend fun invoke(trigger: HealthTrigger) {
        val report = healthMonitor.runAll(trigger)
        // Only FAILED results and the WARNING from "tasks.flow" are emitted. All other results are
        // dropped. The dedupe key is built from the check id, so repeated issues from one check
        // share a key. FAILED gets severity 3 and the tasks.flow warning gets 2.
        report.results
            .filter { result ->
                result.status == HealthStatus.FAILED || (
                    result.status == HealthStatus.WARNING &&
                        result.checkId == "tasks.flow"
                    )
            }
            .forEach { result ->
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
    }
}
