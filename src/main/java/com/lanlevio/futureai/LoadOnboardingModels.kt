/*
 * Fetches the model list from the profile's provider and, if any conversation models come back,
 * saves the profile with one of them as its model and the rest as availableModels. A successful
 * save refreshes the profiles list, the chat view model's choices and the configured flag. A fetch
 * failure, an empty list or a failed save changes nothing.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiProviderPresets
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ModelCapabilityRegistry
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.feature.chat.ChatViewModel

internal suspend fun loadOnboardingModels(
    profile: AiSettings,
    providerRegistry: AiProviderRegistry,
    settingsManager: AiSettingsManager,
    viewModel: ChatViewModel,
    profiles: MutableState<List<AiSettings>>,
    isAiConfigured: MutableState<Boolean>,
) {
    val config = AiChatConfig(profile.baseUrl, profile.model, profile.apiKey)
    val provider = providerRegistry.create(profile.providerProtocol) { config }
    when (val result = provider.listModels()) {
        is AppResult.Success -> {
            // Ids are cut to 256 characters before matching, so a preset id longer than that never
            // matches.
            val models = ModelCapabilityRegistry.conversationModelIds(result.data).map { it.take(256) }
            if (models.isNotEmpty()) {
                val preset = AiProviderPresets.match(profile)
                // The preset's order wins: with preset [a, b] and fetched [c, b], b is selected
                // and availableModels becomes "c".
                val preferred = preset?.models?.firstNotNullOfOrNull { model -> model.id.takeIf { it in models } }
                // With no preset match, the first fetched id is chosen.
                val selected = preferred ?: models.first()
                val updated = profile.copy(
                    model = selected,
                    availableModels = models.filter { it != selected }.joinToString("\n"),
                )
                // State is refreshed only after the save succeeds.
                if (settingsManager.save(updated) == SettingsSaveResult.Saved) {
                    profiles.value = settingsManager.profiles()
                    viewModel.setModelChoices(profiles.value)
                    // This is true if any saved profile, not only this one, can be routed.
                    isAiConfigured.value = profiles.value.any { it.isAvailableForRouting }
                }
            }
        }
        is AppResult.Failure -> Unit
    }
}
