/*
 * Supplies the fixed repair strategies and the provider targets that health checks run against.
 * Each strategy ties a check id to a harness tool with an attempt limit and a millisecond timeout.
 * Each provider target pairs an enabled profile's id and display name with a connection test that
 * runs only when invoked.
 */
package com.lanlevio.futureai.data.health

import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.health.ProviderHealthTarget
import com.lanlevio.futureai.domain.health.RepairStrategy

/**
 * The provider entry's checkId ends in a wildcard, unlike the two exact ids. timeoutMs values are
 * milliseconds, so 12_000 is 12 seconds.
 */
fun repairStrategies(): List<RepairStrategy> =
    listOf(
        RepairStrategy(
            checkId = "provider.*",
            harnessTool = "provider.retest",
            title = "重建服务商连接",
            explanation = "重新执行连接测试以恢复会话；不修改任何配置或密钥",
            maxAttempts = 2,
            timeoutMs = 12_000,
        ),
        RepairStrategy(
            checkId = "tasks.flow",
            harnessTool = "task.resume",
            title = "恢复停滞任务",
            explanation = "恢复暂停或待确认且无不确定结果的任务；最多尝试 1 次",
            maxAttempts = 1,
            timeoutMs = 15_000,
        ),
        RepairStrategy(
            checkId = "storage.state",
            harnessTool = "storage.cacheclean",
            title = "清理缓存目录",
            explanation = "仅清理应用 cache 目录；不触碰聊天附件、密钥或已校验更新包",
            maxAttempts = 1,
            timeoutMs = 10_000,
        ),
    )

/**
 * The targets of the provider checks: every enabled profile, tested with its own connection
 * settings as they are stored when the test runs.
 */
fun providerHealthTargets(
    settingsManager: AiSettingsManager,
    registry: AiProviderRegistry,
): List<ProviderHealthTarget> =
    settingsManager.profiles().filter { it.enabled }.map { profile ->
        ProviderHealthTarget(profile.id, profile.name.ifBlank { profile.providerName.ifBlank { profile.id } }) {
            // The display name falls back from name to providerName to id when blank. Because
            // registry.create sits inside the lambda, each test run builds a fresh provider
            // instance.
            registry.create(profile.providerProtocol) { settingsManager.configFor(profile.id, profile.model) }
                .testConnection()
        }
    }
