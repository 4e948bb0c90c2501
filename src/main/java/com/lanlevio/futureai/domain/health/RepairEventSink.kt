/*
 * Single-method suspending callback for a finished repair; the related issue may be null.
 */
package com.lanlevio.futureai.domain.health

/** 修复完成事件的接收方。 */
fun interface RepairEventSink {
    suspend fun onRepairFinished(record: RepairRecord, issue: HealthIssue?)
}
