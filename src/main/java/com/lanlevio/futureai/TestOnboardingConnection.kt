/*
 * Validates an onboarding connection and tests it against its provider, passing a validation
 * error, success text or failure text to report.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.feature.chat.ChatViewModel

internal suspend fun testOnboardingConnection(
    connection: AiSettings,
    report: (String) -> Unit,
    providerRegistry: AiProviderRegistry,
) {
    // The copy gets a timestamp-based profileId, and connection itself is left unchanged.
    val staged = connection.copy(profileId = "onboarding-${System.currentTimeMillis()}")
    // A non-null result is the error text; it is reported and the connection test is skipped.
    AiSettingsManager.validate(staged)?.let { report(it); return }
    val config = AiChatConfig(staged.baseUrl, staged.model, staged.apiKey)
    val provider = providerRegistry.create(staged.providerProtocol) { config }
    when (val result = provider.testConnection()) {
        is AppResult.Success -> report("连接成功")
        is AppResult.Failure -> report("连接失败：${ChatViewModel.errorToUserMessage(result.error)}")
    }
}
