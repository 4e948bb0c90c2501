/*
 * Holds fixed tables of legal status moves for whole tasks and for single task steps. It offers
 * boolean checks plus guards that throw IllegalArgumentException on an illegal move. A move to the
 * same status is always rejected. SUCCEEDED and CANCELLED are terminal at both levels. A failed
 * task may return to READY only when the caller flags a manual retry, while a failed step may go
 * back to READY without any flag.
 */
package com.lanlevio.futureai.domain.task

object TaskStateMachine {
    /**
     * Returns true only when to is in the set listed for from; manualRetry matters only when from
     * is FAILED. Example: canTransition(FAILED, READY) is false, and canTransition(FAILED, READY,
     * manualRetry = true) is true.
     */
    fun canTransition(
        from: TaskStatus, to: TaskStatus, manualRetry: Boolean = false
    ): Boolean {
        // A same-status move such as RUNNING -> RUNNING returns false before any table is
        // consulted.
        if (from == to) return false
        return when (from) {
            TaskStatus.CREATED -> to in setOf(TaskStatus.PLANNING, TaskStatus.CANCELLED)
            TaskStatus.PLANNING -> to in setOf(
                TaskStatus.READY, TaskStatus.FAILED, TaskStatus.CANCELLED, TaskStatus.PAUSED
            )
            TaskStatus.READY -> to in setOf(
                TaskStatus.RUNNING, TaskStatus.CANCELLED, TaskStatus.PAUSED, TaskStatus.FAILED
            )
            // RUNNING may finish straight as SUCCEEDED or pass through VERIFYING first, and
            // VERIFYING may send the task back to RUNNING.
            TaskStatus.RUNNING -> to in setOf(
                TaskStatus.WAITING_FOR_APPROVAL, TaskStatus.VERIFYING, TaskStatus.SUCCEEDED,
                TaskStatus.FAILED, TaskStatus.CANCELLED, TaskStatus.PAUSED
            )
            TaskStatus.WAITING_FOR_APPROVAL -> to in setOf(
                TaskStatus.RUNNING, TaskStatus.FAILED, TaskStatus.CANCELLED, TaskStatus.PAUSED
            )
            TaskStatus.VERIFYING -> to in setOf(
                TaskStatus.RUNNING, TaskStatus.SUCCEEDED, TaskStatus.FAILED,
                TaskStatus.CANCELLED, TaskStatus.PAUSED
            )
            // A paused task resumes either into READY or directly into RUNNING.
            TaskStatus.PAUSED -> to in setOf(
                TaskStatus.READY, TaskStatus.RUNNING, TaskStatus.CANCELLED, TaskStatus.FAILED
            )
            TaskStatus.FAILED -> manualRetry && to == TaskStatus.READY
            TaskStatus.SUCCEEDED, TaskStatus.CANCELLED -> false
        }
    }

    /**
     * Step table: steps have no PAUSED state and no manual-retry flag. A step can reach UNKNOWN
     * from RUNNING or VERIFYING, and UNKNOWN resolves to READY, FAILED or CANCELLED.
     */
    fun canTransition(from: TaskStepStatus, to: TaskStepStatus): Boolean {
        if (from == to) return false
        return when (from) {
            // A planned step must pass through READY before it can run.
            TaskStepStatus.PLANNED -> to in setOf(TaskStepStatus.READY, TaskStepStatus.CANCELLED)
            TaskStepStatus.READY -> to in setOf(
                TaskStepStatus.RUNNING, TaskStepStatus.WAITING_FOR_APPROVAL, TaskStepStatus.CANCELLED
            )
            TaskStepStatus.RUNNING -> to in setOf(
                TaskStepStatus.VERIFYING, TaskStepStatus.FAILED, TaskStepStatus.CANCELLED,
                TaskStepStatus.UNKNOWN
            )
            TaskStepStatus.WAITING_FOR_APPROVAL -> to in setOf(
                TaskStepStatus.READY, TaskStepStatus.RUNNING, TaskStepStatus.FAILED,
                TaskStepStatus.CANCELLED
            )
            // Verification can hand a step to WAITING_FOR_APPROVAL, but CANCELLED is not in this
            // set, so a verifying step cannot be cancelled.
            TaskStepStatus.VERIFYING -> to in setOf(
                TaskStepStatus.SUCCEEDED, TaskStepStatus.WAITING_FOR_APPROVAL,
                TaskStepStatus.FAILED, TaskStepStatus.UNKNOWN
            )
            TaskStepStatus.FAILED -> to == TaskStepStatus.READY
            TaskStepStatus.UNKNOWN -> to in setOf(
                TaskStepStatus.READY, TaskStepStatus.FAILED, TaskStepStatus.CANCELLED
            )
            TaskStepStatus.SUCCEEDED, TaskStepStatus.CANCELLED -> false
        }
    }

    /**
     * Guard form of the task check; it throws IllegalArgumentException naming both states, e.g.
     * "Illegal task transition: SUCCEEDED -> RUNNING".
     */
    fun requireTaskTransition(
        from: TaskStatus, to: TaskStatus, manualRetry: Boolean = false
    ) {
        require(canTransition(from, to, manualRetry)) {
            "Illegal task transition: $from -> $to"
        }
    }

    /**
     * Guard form of the step check, failing the same way on an illegal move.
     */
    fun requireStepTransition(from: TaskStepStatus, to: TaskStepStatus) {
        require(canTransition(from, to)) { "Illegal task step transition: $from -> $to" }
    }
}
