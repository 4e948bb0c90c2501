/*
 * Runs a connection test against the provider of the profile currently in settings and records the
 * outcome. It builds a client for that profile's protocol with testConfig, sets a success message
 * or one mapped from the error, stores that message with recordConnectionTest under the profile
 * id, and reloads profiles. It has no stale-profile check and catches no exceptions, so anything
 * thrown reaches the caller.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.feature.chat.ChatViewModel

internal suspend fun MainActivity.testAiConnection(
    registry: AiProviderRegistry,
    settingsManager: AiSettingsManager,
    settings: MutableState<AiSettings>,
    testConfig: AiChatConfig,
    settingsMessage: MutableState<String?>,
    profiles: MutableState<List<AiSettings>>,
    settingsMessageIsError: MutableState<Boolean>,
) {
    val protocol = settings.value.providerProtocol
    when (val result = registry.create(protocol) { testConfig }.testConnection()) {
        is AppResult.Success -> {
            settingsMessage.value = "连接成功，服务商可访问"
            settingsManager.recordConnectionTest(settings.value.id, settingsMessage.value ?: "")
            // Profiles are reloaded after recording so the list shows the stored test message.
            profiles.value = settingsManager.profiles()
            settingsMessageIsError.value = false
        }

        is AppResult.Failure -> {
            settingsMessage.value = ChatViewModel.errorToUserMessage(result.error)
            settingsManager.recordConnectionTest(settings.value.id, settingsMessage.value ?: "")
            profiles.value = settingsManager.profiles()
            settingsMessageIsError.value = true
        }
    }
}
