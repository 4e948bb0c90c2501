/*
 * Reloads audit entries and usage figures for the settings screen, but only while that screen is
 * shown; an audit failure is swallowed, and the usage refresh still runs.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.data.usage.FileUsageRepository
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import com.lanlevio.futureai.feature.audit.AuditEntry
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshSettingsData(
    showSettings: MutableState<Boolean>,
    taskEngine: TaskEngine,
    repairRepository: FileRepairRepository,
    proactiveEngine: ProactiveEngine,
    auditEntries: MutableState<List<AuditEntry>>,
    composeScope: CoroutineScope,
    usageRepository: FileUsageRepository,
    usage: MutableState<UsageSnapshot>,
    settingsOperationMessage: MutableState<String>
) {
    // Nothing is refreshed while settings are hidden.
    if (!showSettings.value) return
    // runCatching drops any exception, so a failed audit load cannot stop the usage refresh below.
    runCatching { MainActivity.refreshAudit(taskEngine, repairRepository, proactiveEngine, auditEntries) }
    MainActivity.refreshUsage(composeScope, usageRepository, usage, settingsOperationMessage)
}
