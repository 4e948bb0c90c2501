/*
 * Scans a snapshot of the task engine's tasks on each call, reporting every newly finished task to
 * the reputation bridge and raising a proactive alert for failures. The caller-owned seen set
 * carries state between calls, so each task is handled only once.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.data.reputation.TaskReputationBridge
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskStatus

internal suspend fun emitTaskEvents(
    taskEngine: TaskEngine,
    seenFinishedTasks: MutableSet<String>,
    reputationBridge: TaskReputationBridge,
    proactiveEngine: ProactiveEngine,
    centerEvents: MutableState<List<ProactiveEvent>>
) {
    taskEngine.tasks.value.forEach { aggregate ->
        val task = aggregate.task
        // Skips unfinished tasks; add returns false for an id already recorded, so later scans
        // ignore that task.
        if (task.status !in setOf(TaskStatus.SUCCEEDED, TaskStatus.FAILED, TaskStatus.CANCELLED) || !seenFinishedTasks.add(task.id)) return@forEach
        reputationBridge.onTaskFinished(aggregate, task.estimatedCostUsd)
        if (task.status == TaskStatus.FAILED) {
            proactiveEngine.emit(
                type = ProactiveEventType.TASK_FAILED,
                dedupKey = "task-${task.id}",
                title = "任务失败：${task.goal.take(40)}",
                detail = task.result?.summary ?: "任务未通过验证；可在任务中心查看证据并重试。",
                severity = 2,
                relatedKind = "TASK",
                relatedId = task.id
            )
            // Refreshes the shown event list after emitting.
            centerEvents.value = proactiveEngine.center()
        }
    }
}
