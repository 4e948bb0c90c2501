/*
 * Sorts TaskAggregate values newest first by task.createdAtMs; equal timestamps compare as equal.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.domain.task.TaskAggregate

private class SaveNewestFirstSecondary : Comparator<TaskAggregate> {
    override fun compare(a: TaskAggregate, b: TaskAggregate) =
        compareValues(b.task.createdAtMs, a.task.createdAtMs)
}
