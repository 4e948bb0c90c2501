/*
 * Runs the app's health checks and keeps their outcome. runAll resolves the provider list once and
 * passes each check id through check. check dispatches to provider, tasksFlow or storageState and
 * turns exceptions into UNVERIFIABLE. runAll then writes history, opens, updates or resolves
 * issues, and saves a report. recheck uses the same dispatch without storing anything. canSelfHeal
 * is set only for FAILED or WARNING outcomes that mark themselves healable and have a strategy
 * from strategyFor. All timestamps come from the injected clock.
 */
package com.lanlevio.futureai.domain.health

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.domain.task.TaskStepStatus
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 健康检查：每个服务商配置的连接（`provider.<profileId>`）、任务流程（`tasks.flow`）与存储
 * （`storage.state`）。每次运行保存报告、每项的历史，并维护问题列表：FAILED / WARNING 打开或
 * 更新该检查项的问题，OK 关闭它，UNVERIFIABLE 不改变问题。
 *
 * [providers] 读出当前的服务商配置；[taskEngine] 为 null 时任务流程无法判断；
 * [strategies] 决定哪些结果可以自愈（[HealthCheckResult.canSelfHeal]）。
 */
class HealthMonitor(
    internal val repository: HealthRepository,
    internal val providers: suspend () -> List<ProviderHealthTarget>,
    internal val taskEngine: TaskEngine?,
    internal val cacheDir: File,
    internal val strategies: List<RepairStrategy> = emptyList(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Runs every check, or only those in [checkIds], and stores the report, the history of each
     * check and the issues. A check that throws counts as UNVERIFIABLE.
     */
    suspend fun runAll(trigger: HealthTrigger, checkIds: List<String>? = null): HealthReport {
        // A failing provider lookup yields no provider checks instead of aborting the run.
        // Cancellation is rethrown so the coroutine still stops.
        val targets = runCatching { providers() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
        // Without checkIds, the run covers one provider.<profileId> check per target, then
        // tasks.flow and storage.state. With checkIds, only those run, in the given order.
        val ids = checkIds ?: (targets.map { PROVIDER_PREFIX + it.profileId } + listOf(TASKS_FLOW, STORAGE_STATE))
        // Checks run one after another, so a provider test that hits its 20 s limit delays every
        // later check.
        val results = ids.map { check(it, targets) }
        // The report time is read after all checks finish, so it is at or after every result's
        // checkedAtMs.
        val now = clock()
        // Open issues are fetched once before the loop and matched by checkId. The first match
        // wins if several share one.
        val open = repository.openIssues()
        results.forEach { result ->
            repository.appendHistory(result.checkId, HealthHistoryEntry(result.checkedAtMs, result.status, result.detail))
            val existing = open.firstOrNull { it.checkId == result.checkId }
            when (result.status) {
                // An open issue keeps its issueId and firstDetectedAtMs and gets occurrences + 1.
                // Without one, a new issue is created with id "issue-<checkId>-<checkedAtMs>" and
                // occurrences 1.
                HealthStatus.FAILED, HealthStatus.WARNING -> repository.upsertIssue(
                    existing?.copy(
                        status = result.status,
                        detail = result.detail,
                        evidence = result.evidence,
                        lastSeenAtMs = result.checkedAtMs,
                        occurrences = existing.occurrences + 1,
                    ) ?: HealthIssue(
                        issueId = "issue-${result.checkId}-${result.checkedAtMs}",
                        checkId = result.checkId,
                        status = result.status,
                        detail = result.detail,
                        evidence = result.evidence,
                        firstDetectedAtMs = result.checkedAtMs,
                        lastSeenAtMs = result.checkedAtMs,
                        occurrences = 1,
                        resolvedAtMs = null,
                    ),
                )
                // OK closes an open issue by stamping resolvedAtMs. With no open issue, nothing is
                // written.
                HealthStatus.OK -> if (existing != null) {
                    repository.upsertIssue(existing.copy(resolvedAtMs = result.checkedAtMs))
                }
                // UNVERIFIABLE changes no issue, since the check could not tell whether the
                // problem persists.
                HealthStatus.UNVERIFIABLE -> Unit
            }
        }
        // The id joins the run time with the first 8 characters of a random UUID, so two runs in
        // the same millisecond still get distinct ids with high likelihood.
        val report = HealthReport(
            reportId = "health-$now-${UUID.randomUUID().toString().take(8)}",
            trigger = trigger,
            checkedAtMs = now,
            results = results,
        )
        // The report is saved only after all history and issue writes. Repository exceptions
        // anywhere in runAll are not caught and reach the caller.
        repository.saveReport(report)
        return report
    }

    /** Every stored issue, open and resolved. */
    suspend fun allIssues(): List<HealthIssue> = repository.allIssues()

    /** The recent results of one check, newest first. */
    suspend fun historyFor(checkId: String): List<HealthHistoryEntry> = repository.historyFor(checkId)

    /**
     * The first strategy in list order whose matches accepts the id wins, so a specific id listed
     * before a wildcard takes priority.
     */
    internal fun strategyFor(checkId: String): RepairStrategy? = strategies.firstOrNull { it.matches(checkId) }

    /** Runs one check without storing anything (the re-check after a repair). */
    internal suspend fun recheck(checkId: String): HealthCheckResult =
        check(checkId, runCatching { providers() }.getOrElse { if (it is CancellationException) throw it else emptyList() })

    /**
     * checkedAtMs is the finish time, and durationMs spans the whole check, including a provider
     * timeout wait.
     */
    private suspend fun check(checkId: String, targets: List<ProviderHealthTarget>): HealthCheckResult {
        val started = clock()
        val outcome = try {
            // Exact ids are tested before the provider prefix. An id matching none of them is
            // reported as an unknown check.
            when {
                checkId == TASKS_FLOW -> tasksFlow()
                checkId == STORAGE_STATE -> storageState()
                checkId.startsWith(PROVIDER_PREFIX) ->
                    provider(checkId.removePrefix(PROVIDER_PREFIX), targets)
                else -> Outcome(HealthStatus.UNVERIFIABLE, checkId, "未知的检查项", "", false)
            }
        } catch (e: CancellationException) {
            // Must come before the generic catch. CancellationException is an Exception, so it
            // would otherwise be turned into an UNVERIFIABLE result and cancellation would be
            // lost.
            throw e
        } catch (e: Exception) {
            // Any other exception gives UNVERIFIABLE, never healable. The title comes from
            // titleFor, and the text uses the message or the class name.
            Outcome(HealthStatus.UNVERIFIABLE, titleFor(checkId, targets), "检查未能完成：${e.message ?: e.javaClass.simpleName}", "", false)
        }
        val finished = clock()
        // All three conditions are needed. For example, a provider timeout is FAILED and marked
        // healable, but canSelfHeal is still false if no strategy matches provider.<profileId>.
        val healable = outcome.healable &&
            (outcome.status == HealthStatus.FAILED || outcome.status == HealthStatus.WARNING) &&
            strategyFor(checkId) != null
        return HealthCheckResult(
            checkId = checkId,
            status = outcome.status,
            title = outcome.title,
            detail = outcome.detail,
            evidence = outcome.evidence,
            checkedAtMs = finished,
            durationMs = finished - started,
            canSelfHeal = healable,
        )
    }

    /**
     * The raw result of one check before timing and strategy are applied; healable is only the
     * check's own view.
     */
    private class Outcome(
        val status: HealthStatus,
        val title: String,
        val detail: String,
        val evidence: String,
        val healable: Boolean,
    )

    /**
     * Supplies a title when a check threw and left no Outcome. A provider id shows the target's
     * name if still listed, else the raw profileId.
     */
    private fun titleFor(checkId: String, targets: List<ProviderHealthTarget>): String = when {
        checkId == TASKS_FLOW -> "任务流程"
        checkId == STORAGE_STATE -> "存储状态"
        checkId.startsWith(PROVIDER_PREFIX) -> {
            val profileId = checkId.removePrefix(PROVIDER_PREFIX)
            "服务商连接：${targets.firstOrNull { it.profileId == profileId }?.name ?: profileId}"
        }
        else -> checkId
    }

    private suspend fun provider(profileId: String, targets: List<ProviderHealthTarget>): Outcome {
        // A profile missing from targets is UNVERIFIABLE, so its old issue is neither updated nor
        // resolved.
        val target = targets.firstOrNull { it.profileId == profileId }
            ?: return Outcome(HealthStatus.UNVERIFIABLE, "服务商连接：$profileId", "该服务商配置已不存在", "profile=$profileId", false)
        val title = "服务商连接：${target.name}"
        // testConnection returns a non-null result, so null here means the 20 000 ms limit passed.
        // That is reported as a healable FAILED, with "20" seconds in the text.
        val result = withTimeoutOrNull(PROVIDER_TIMEOUT_MS) { target.testConnection() }
            ?: return Outcome(HealthStatus.FAILED, title, "连接测试超过 ${PROVIDER_TIMEOUT_MS / 1000} 秒未完成", "profile=$profileId; timeout", true)
        return when (result) {
            is AppResult.Success -> Outcome(HealthStatus.OK, title, "连接测试通过", "profile=$profileId", false)
            is AppResult.Failure -> {
                val error = result.error
                // A blank or missing message falls back to the error's class name, which also goes
                // into evidence.
                val message = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
                val evidence = "profile=$profileId; error=${error.javaClass.simpleName}"
                // Rate limiting is a healable WARNING. A configuration error means no test was
                // possible (UNVERIFIABLE). An auth failure is FAILED but not healable, and any
                // other error is a healable FAILED.
                when (error) {
                    is AppError.RateLimited -> Outcome(HealthStatus.WARNING, title, "服务商限流：$message", evidence, true)
                    is AppError.Configuration -> Outcome(HealthStatus.UNVERIFIABLE, title, "无法测试：$message", evidence, false)
                    is AppError.Auth -> Outcome(HealthStatus.FAILED, title, "密钥无效或无权限：$message", evidence, false)
                    else -> Outcome(HealthStatus.FAILED, title, "连接测试失败：$message", evidence, true)
                }
            }
        }
    }

    private fun tasksFlow(): Outcome {
        val title = "任务流程"
        val engine = taskEngine
            ?: return Outcome(HealthStatus.UNVERIFIABLE, title, "任务引擎不可用", "", false)
        // Reads the engine's current task list once; the check does not wait for changes.
        val tasks = engine.tasks.value
        val paused = tasks.filter { it.task.status == TaskStatus.PAUSED }
        val waiting = tasks.filter { it.task.status == TaskStatus.WAITING_FOR_APPROVAL }
        // A task that has not ended but has any step with UNKNOWN status counts as uncertain.
        val uncertain = tasks.filter { aggregate ->
            aggregate.task.status !in TERMINAL && aggregate.steps.any { it.status == TaskStepStatus.UNKNOWN }
        }
        // A task can fall in several groups; a paused task with an UNKNOWN step is both paused and
        // uncertain. distinctBy counts it once in the total, while the per-group counts in the
        // detail each include it.
        val stalled = (paused + waiting + uncertain).distinctBy { it.task.id }
        if (stalled.isEmpty()) {
            // Counts tasks whose status is not SUCCEEDED, FAILED or CANCELLED.
            val active = tasks.count { it.task.status !in TERMINAL }
            return Outcome(HealthStatus.OK, title, "没有停滞的任务（进行中 $active 个）", "", false)
        }
        // Only paused tasks with no UNKNOWN step can make the warning healable. Waiting or
        // uncertain tasks alone give a WARNING with healable false.
        val resumable = paused.filter { aggregate -> aggregate.steps.none { it.status == TaskStepStatus.UNKNOWN } }
        return Outcome(
            HealthStatus.WARNING,
            title,
            "${stalled.size} 个任务停滞：已暂停 ${paused.size} 个，等待确认 ${waiting.size} 个，结果不确定 ${uncertain.size} 个",
            stalled.joinToString(",") { it.task.id },
            resumable.isNotEmpty(),
        )
    }

    /**
     * File and directory work runs on the IO dispatcher.
     */
    private suspend fun storageState(): Outcome = withContext(Dispatchers.IO) {
        val title = "存储状态"
        // Writes, reads back and deletes a probe file. Any exception, a mismatch or a failed
        // delete gives writable = false.
        val writable = runCatching {
            cacheDir.mkdirs()
            val probe = File(cacheDir, ".health-probe")
            probe.writeText("ok")
            probe.readText() == "ok" && probe.delete()
        }.getOrDefault(false)
        // Sums the sizes of all files under cacheDir, subfolders included.
        val cacheBytes = cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
        val usable = cacheDir.usableSpace
        val evidence = "cache=$cacheBytes; usable=$usable"
        // Order matters: an unwritable cache wins over low space, which wins over a large cache.
        when {
            !writable -> Outcome(HealthStatus.FAILED, title, "缓存目录不可写", evidence, false)
            // The range starts at 1, so a usableSpace of 0 does not give the low-space warning.
            // The warning is healable only when the cache holds at least one byte.
            usable in 1 until LOW_SPACE_BYTES ->
                Outcome(HealthStatus.WARNING, title, "可用空间不足：${formatBytes(usable)}，缓存 ${formatBytes(cacheBytes)}", evidence, cacheBytes > 0)
            // Reached only when space is not low. More than 256 MiB of cache gives a healable
            // WARNING.
            cacheBytes > LARGE_CACHE_BYTES ->
                Outcome(HealthStatus.WARNING, title, "缓存占用较大：${formatBytes(cacheBytes)}", evidence, true)
            else -> Outcome(HealthStatus.OK, title, "缓存 ${formatBytes(cacheBytes)}，可用空间 ${formatBytes(usable)}", evidence, false)
        }
    }

    companion object {
        const val PROVIDER_PREFIX = "provider."
        const val TASKS_FLOW = "tasks.flow"
        const val STORAGE_STATE = "storage.state"
        /**
         * 20 s limit for one provider connection test.
         */
        private const val PROVIDER_TIMEOUT_MS = 20_000L
        /**
         * Low-space threshold: 64 MiB in bytes.
         */
        private const val LOW_SPACE_BYTES = 64L * 1024 * 1024
        /**
         * Large-cache threshold: 256 MiB in bytes.
         */
        private const val LARGE_CACHE_BYTES = 256L * 1024 * 1024
        /**
         * Statuses after which a task no longer counts as active, paused-stalled or uncertain.
         */
        private val TERMINAL = setOf(TaskStatus.SUCCEEDED, TaskStatus.FAILED, TaskStatus.CANCELLED)

        /**
         * Uses 1024-based units with one decimal. For example, 1 572 864 bytes / 1 048 576 gives
         * "1.5 MB", and anything under 1024 is printed as whole bytes.
         */
        internal fun formatBytes(bytes: Long): String = when {
            bytes >= 1L shl 30 -> String.format(Locale.ROOT, "%.1f GB", bytes / (1L shl 30).toDouble())
            bytes >= 1L shl 20 -> String.format(Locale.ROOT, "%.1f MB", bytes / (1L shl 20).toDouble())
            bytes >= 1L shl 10 -> String.format(Locale.ROOT, "%.1f KB", bytes / (1L shl 10).toDouble())
            else -> "$bytes B"
        }
    }
}
