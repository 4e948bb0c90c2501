/*
 * Supplies the current time in milliseconds for audit event timestamps.
 */
package com.lanlevio.futureai.domain.task

interface TaskClock {
    fun nowMs(): Long
}
