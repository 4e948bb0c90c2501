/*
 * Holds the types shared by health checks and self-repair: what triggered a run, each check's
 * status and result, the report of one run, and the long-lived issue per check id with its
 * history. It also covers repair strategies matched by check id, the records of repair attempts
 * with their re-check, the repository for those records, and the provider targets HealthMonitor
 * tests.
 */
package com.lanlevio.futureai.domain.health

import com.lanlevio.futureai.core.common.AppResult

/** 触发一次健康检查的原因。 */
enum class HealthTrigger {
    STARTUP,
    EVENT,
    PERIODIC,
    MANUAL,
}

/** 单项检查的结论；UNVERIFIABLE 表示这次无法判断（例如缺少所需的组件或配置）。 */
enum class HealthStatus {
    OK,
    WARNING,
    FAILED,
    /**
     * HealthMonitor leaves an open issue untouched on UNVERIFIABLE, whereas OK resolves it.
     */
    UNVERIFIABLE,
}

/** 一项检查的结果；[canSelfHeal] 表示有适用的修复策略可以尝试。 */
data class HealthCheckResult(
    val checkId: String,
    val status: HealthStatus,
    val title: String,
    val detail: String,
    val evidence: String,
    val checkedAtMs: Long,
    val durationMs: Long,
    val canSelfHeal: Boolean,
)

/** 一次检查运行的报告。 */
data class HealthReport(
    val reportId: String,
    val trigger: HealthTrigger,
    val checkedAtMs: Long,
    val results: List<HealthCheckResult>,
)

/**
 * 某检查项持续存在的问题：首次发现、最近一次出现与出现次数；[resolvedAtMs] 为 null 表示仍未解决。
 */
data class HealthIssue(
    val issueId: String,
    val checkId: String,
    val status: HealthStatus,
    val detail: String,
    val evidence: String,
    val firstDetectedAtMs: Long,
    val lastSeenAtMs: Long,
    val occurrences: Int,
    val resolvedAtMs: Long?,
)

/** 某检查项的一条历史记录。 */
data class HealthHistoryEntry(
    val checkedAtMs: Long,
    val status: HealthStatus,
    val detail: String,
)

/**
 * 一个检查项（[checkId] 以 ".*" 结尾时按前缀匹配）的修复策略：执行 [harnessTool]，
 * 每个问题最多尝试 [maxAttempts] 次，每次限时 [timeoutMs] 毫秒。
 */
data class RepairStrategy(
    val checkId: String,
    val harnessTool: String,
    val title: String,
    val explanation: String,
    val maxAttempts: Int,
    val timeoutMs: Long,
) {
    /**
     * With checkId "provider.*", dropLast(1) leaves "provider.", so "provider.abc" matches but
     * "provider" alone does not. Any checkId without the ".*" suffix must match exactly.
     */
    fun matches(id: String): Boolean =
        if (checkId.endsWith(".*")) id.startsWith(checkId.dropLast(1)) else id == checkId
}

/** 一次修复尝试的结果。 */
enum class RepairOutcome {
    /** 修复动作成功，且复检通过。 */
    REPAIRED,
    /** 修复动作失败，或复检仍未通过。 */
    FAILED,
    /** 没有执行：没有适用的策略，或本问题的尝试次数已用完。 */
    SKIPPED,
    /** 修复动作超过策略的时限。 */
    TIMED_OUT,
}

/** 一次修复尝试的记录，包含复检结论。 */
data class RepairRecord(
    val recordId: String,
    val repairId: String,
    val issueId: String,
    val checkId: String,
    val attempt: Int,
    val startedAtMs: Long,
    val finishedAtMs: Long,
    val outcome: RepairOutcome,
    val detail: String,
    val recheckStatus: HealthStatus?,
    val recheckAtMs: Long?,
)

/** 修复记录的持久化边界。 */
interface RepairRepository {
    /**
     * Stores one attempt. recordsFor returns those of one checkId, and allRecords returns every
     * stored record.
     */
    suspend fun saveRecord(record: RepairRecord)
    suspend fun recordsFor(checkId: String): List<RepairRecord>
    suspend fun allRecords(): List<RepairRecord>
}

/**
 * 一个可做连接测试的服务商配置，对应检查项 `provider.<profileId>`。
 * 由应用按已保存的服务商配置生成。
 */
class ProviderHealthTarget(
    val profileId: String,
    val name: String,
    val testConnection: suspend () -> AppResult<Unit>,
)
