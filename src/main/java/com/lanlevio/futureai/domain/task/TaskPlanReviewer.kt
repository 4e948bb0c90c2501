/*
 * Hook that returns a revised plan draft for a task.
 */
package com.lanlevio.futureai.domain.task

interface TaskPlanReviewer {
    fun revise(taskId: String, draft: TaskPlanDraft): TaskPlanDraft
}
