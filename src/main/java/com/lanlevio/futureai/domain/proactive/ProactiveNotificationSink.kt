/*
 * Declares a suspending hook that hands a proactive event to a notifier and returns a Boolean.
 */
package com.lanlevio.futureai.domain.proactive

interface ProactiveNotificationSink {
    suspend fun notify(event: ProactiveEvent): Boolean
}
