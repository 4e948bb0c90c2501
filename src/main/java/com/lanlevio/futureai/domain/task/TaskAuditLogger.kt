/*
 * Appends a sanitized, clock-stamped event to a task aggregate and returns a new copy whose event
 * list is capped.
 */
package com.lanlevio.futureai.domain.task

class TaskAuditLogger(private val clock: TaskClock = SystemTaskClock) {
    fun append(
        aggregate: TaskAggregate,
        type: TaskEventType,
        summary: String,
        stepId: String? = null,
    ): TaskAggregate {
        // The sequence is one past the highest existing value, so an empty list starts at 1, and
        // events up to 7 give 8.
        val nextSequence = (aggregate.events.maxOfOrNull { it.sequence } ?: 0L) + 1L
        val event = TaskEvent(
            sequence = nextSequence,
            taskId = aggregate.task.id,
            stepId = stepId,
            type = type,
            summary = TaskPrivacy.sanitize(summary).take(600),
            occurredAtMs = clock.nowMs(),
        )
        // takeLast drops the oldest entries once more than 2000 exist.
        return aggregate.copy(events = (aggregate.events + event).takeLast(MAX_EVENTS_PER_TASK))
    }

    companion object {
        const val MAX_EVENTS_PER_TASK = 2000
    }
}
