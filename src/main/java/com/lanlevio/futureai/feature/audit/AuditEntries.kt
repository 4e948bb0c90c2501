/*
 * Pulls the current task snapshot, the stored repair records and the notification events into one
 * shared AuditEntry shape. Each source prefixes its ids with its own tag ("task:", "repair:",
 * "notify:"), so entries from different sources never share a key. The three lists are
 * concatenated and then ordered by atMs.
 */
package com.lanlevio.futureai.feature.audit

import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.task.TaskEngine

/**
 * The activity history, newest first: every task audit event ("TASK"), every repair attempt
 * ("REPAIR") and every event of the notification centre ("NOTIFY"). MainActivity.refreshAudit
 * publishes this list.
 */
internal suspend fun buildAuditEntries(
    taskEngine: TaskEngine,
    repairRepository: FileRepairRepository,
    proactiveEngine: ProactiveEngine,
): List<AuditEntry> {
    // Reads tasks.value once, so the result reflects the tasks as they stand at call time. Each
    // task gives one entry per event, and the goal is cut to 60 characters in front of the event
    // summary.
    val tasks = taskEngine.tasks.value.flatMap { aggregate ->
        aggregate.events.map { event ->
            AuditEntry(
                id = "task:${event.taskId}:${event.sequence}",
                kind = "TASK",
                message = "${aggregate.task.goal.take(60)} · ${event.summary}",
                atMs = event.occurredAtMs,
            )
        }
    }
    val repairs = repairRepository.allRecords().map { record ->
        AuditEntry(
            id = "repair:${record.recordId}",
            kind = "REPAIR",
            message = "${record.checkId} · ${record.outcome} · ${record.detail}",
            atMs = record.finishedAtMs,
        )
    }
    // A notification is placed by lastSeenAtMs, the latest time it was seen.
    val notifications = proactiveEngine.all().map { event ->
        AuditEntry(
            id = "notify:${event.eventId}",
            kind = "NOTIFY",
            message = "${event.title} · ${event.detail}",
            atMs = event.lastSeenAtMs,
        )
    }
    // sortedByDescending is stable, so entries with equal atMs keep the task, repair, notification
    // order of the concatenation.
    return (tasks + repairs + notifications).sortedByDescending { it.atMs }
}
