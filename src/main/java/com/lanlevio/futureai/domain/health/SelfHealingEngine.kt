/*
 * Runs one bounded repair attempt per call and, when the call returns, has saved a RepairRecord
 * and passed it to the event sink. Inside one lock it finds the open issue and the strategy for
 * the check, and counts earlier non-skipped attempts on that issue. It then either records SKIPPED
 * or runs the strategy's action under its timeout and asks the monitor to recheck. The outcome is
 * built from the action result and the recheck status together.
 */
package com.lanlevio.futureai.domain.health

import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.domain.task.TaskStepStatus
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 有限自愈：为一个检查项选出匹配的 [RepairStrategy]，在其时限内执行修复动作
 * （`provider.retest` 重新做连接测试，`task.resume` 继续已暂停且没有不确定结果的任务，
 * `storage.cacheclean` 清理 cache 目录但保留已校验的更新包），再复检该项，保存 [RepairRecord]
 * 并通知 [eventSink]。每个问题最多尝试策略规定的次数；超出后只记一条 SKIPPED。
 */
class SelfHealingEngine(
    private val monitor: HealthMonitor,
    private val repairRepository: RepairRepository,
    private val taskPolicy: suspend () -> TaskEnginePolicy,
    private val eventSink: RepairEventSink? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Held for the whole attempt, from counting earlier records to saving the new one. Two
     * concurrent calls therefore cannot both see the same count and go past maxAttempts, and two
     * actions never run at once.
     */
    private val mutex = Mutex()

    suspend fun attemptRepair(checkId: String, userInitiated: Boolean): RepairRecord = mutex.withLock {
        val startedAtMs = clock()
        val issue = monitor.repository.openIssues().firstOrNull { it.checkId == checkId }
        val strategy = monitor.strategyFor(checkId)
        // With no open issue the id is empty, so all such attempts for this check are counted
        // together under that one id.
        val issueId = issue?.issueId.orEmpty()
        // Skipped records do not use up attempts. Example: with maxAttempts 2 and earlier FAILED
        // and TIMED_OUT records, tried is 2, so this call is skipped and recorded as attempt 3.
        val tried = repairRepository.recordsFor(checkId)
            .count { it.issueId == issueId && it.outcome != RepairOutcome.SKIPPED }
        val origin = if (userInitiated) "用户发起" else "自动"
        val record = when {
            strategy == null -> skipped(checkId, issueId, tried + 1, startedAtMs, "$origin：该检查项没有修复策略")
            tried >= strategy.maxAttempts -> skipped(
                checkId, issueId, tried + 1, startedAtMs,
                "$origin：本问题已尝试 $tried 次，达到上限 ${strategy.maxAttempts} 次",
                strategy.harnessTool,
            )
            else -> {
                val action = try {
                    // Only a timeout becomes null; any other exception from the action propagates
                    // out of attemptRepair with no record saved.
                    withTimeout(strategy.timeoutMs) { runHarness(strategy.harnessTool, checkId) }
                } catch (_: TimeoutCancellationException) {
                    null
                }
                // The recheck runs even after a timeout or a failed action, so the record carries
                // the item's status after the attempt.
                val recheck = monitor.recheck(checkId)
                val outcome = when {
                    action == null -> RepairOutcome.TIMED_OUT
                    // Both are required: a cache clean that reports success while the recheck is
                    // still not OK counts as FAILED.
                    action.first && recheck.status == HealthStatus.OK -> RepairOutcome.REPAIRED
                    else -> RepairOutcome.FAILED
                }
                // Integer division gives whole seconds, so a 1500 ms timeout is shown as 1 second.
                val actionDetail = action?.second ?: "修复超过 ${strategy.timeoutMs / 1000} 秒未完成"
                RepairRecord(
                    recordId = newRecordId(startedAtMs),
                    repairId = strategy.harnessTool,
                    issueId = issueId,
                    checkId = checkId,
                    attempt = tried + 1,
                    startedAtMs = startedAtMs,
                    finishedAtMs = clock(),
                    outcome = outcome,
                    detail = "$origin · ${strategy.title}：$actionDetail；复检：${recheck.detail}",
                    recheckStatus = recheck.status,
                    recheckAtMs = recheck.checkedAtMs,
                )
            }
        }
        // Saved before the sink is told; the sink also receives the issue, which is null when none
        // was open.
        repairRepository.saveRecord(record)
        eventSink?.onRepairFinished(record, issue)
        record
    }

    private fun skipped(
        checkId: String,
        issueId: String,
        attempt: Int,
        startedAtMs: Long,
        detail: String,
        repairId: String = "none",
    ) = RepairRecord(
        recordId = newRecordId(startedAtMs),
        repairId = repairId,
        issueId = issueId,
        checkId = checkId,
        attempt = attempt,
        startedAtMs = startedAtMs,
        finishedAtMs = clock(),
        outcome = RepairOutcome.SKIPPED,
        detail = detail,
        recheckStatus = null,
        recheckAtMs = null,
    )

    private fun newRecordId(now: Long) = "repair-$now-${UUID.randomUUID().toString().take(8)}"

    /** Runs one repair action; the pair is (succeeded, what happened). */
    private suspend fun runHarness(tool: String, checkId: String): Pair<Boolean, String> = when (tool) {
        "provider.retest" -> {
            val profileId = checkId.removePrefix(HealthMonitor.PROVIDER_PREFIX)
            val target = monitor.providers().firstOrNull { it.profileId == profileId }
            when (val result = target?.testConnection()) {
                null -> false to "找不到该服务商配置"
                is AppResult.Success -> true to "连接测试通过"
                is AppResult.Failure -> false to "连接测试仍失败：${result.error.message ?: result.error.javaClass.simpleName}"
            }
        }
        "task.resume" -> {
            val engine = monitor.taskEngine
            if (engine == null) {
                false to "任务引擎不可用"
            } else {
                // Only paused tasks with no step in UNKNOWN status qualify, so a step whose result
                // is uncertain is never re-run by this path.
                val resumable = engine.tasks.value.filter { aggregate ->
                    aggregate.task.status == TaskStatus.PAUSED &&
                        aggregate.steps.none { it.status == TaskStepStatus.UNKNOWN }
                }
                if (resumable.isEmpty()) {
                    false to "没有可以安全恢复的任务"
                } else {
                    val policy = taskPolicy()
                    // The policy is fetched once for all resumes, and the action succeeds when at
                    // least one resume returns true; 1 of 3 still counts as success.
                    val resumed = resumable.count { engine.resume(it.task.id, policy) }
                    (resumed > 0) to "已恢复 $resumed/${resumable.size} 个任务"
                }
            }
        }
        "storage.cacheclean" -> withContext(Dispatchers.IO) {
            var freed = 0L
            var removed = 0
            // A missing or unreadable cache directory yields an empty list, and the clean still
            // reports success with 0 items.
            monitor.cacheDir.listFiles().orEmpty()
                // Verified update packages wait in cache/updates for the installer.
                .filter { it.name != UPDATES_DIR }
                .forEach { entry ->
                    val size = entry.walkBottomUp().filter(File::isFile).sumOf(File::length)
                    // The size is measured before deleting and is added only when
                    // deleteRecursively returns true. An entry that was only partly deleted
                    // therefore adds nothing to the freed total.
                    if (entry.deleteRecursively()) {
                        freed += size
                        removed++
                    }
                }
            true to "已清理 $removed 项，释放 ${HealthMonitor.formatBytes(freed)}"
        }
        else -> false to "未知的修复动作 $tool"
    }

    private companion object {
        const val UPDATES_DIR = "updates"
    }
}
