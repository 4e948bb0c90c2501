/*
 * Fetches a provider's model list for one settings profile, picks a model from it and saves the
 * updated profile, reporting each outcome through Compose state holders. loadModelCatalog builds a
 * client for the protocol, calls listModels, keeps conversation models, chooses one, saves through
 * settingsManager, then refreshes profiles, the view model's choices and the configured flag.
 * Results are dropped if the profile in settings no longer has selectedProfileId, so a late reply
 * for an earlier profile cannot overwrite the current one. modelsLoading is cleared in the finally
 * block on every path, early returns included.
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
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.feature.chat.ChatViewModel

internal suspend fun MainActivity.loadModelCatalog(
    registry: AiProviderRegistry,
    protocol: ProviderProtocol,
    selectedProfileId: String,
    settingsManager: AiSettingsManager,
    viewModel: ChatViewModel,
    modelConfig: AiChatConfig,
    settings: MutableState<AiSettings>,
    settingsMessage: MutableState<String?>,
    settingsMessageIsError: MutableState<Boolean>,
    profiles: MutableState<List<AiSettings>>,
    isAiConfigured: MutableState<Boolean>,
    modelsLoading: MutableState<Boolean>,
) {
    try {
        when (
            val result = try {
                // The config lambda always hands back modelConfig, so the client lists models with
                // the caller's config, not with whatever settings holds now.
                registry.create(protocol) { modelConfig }.listModels()
            } catch (e: Exception) {
                // An exception from create or listModels is reported like any other catalog
                // failure; the return still passes through the outer finally.
                reportCatalogFailure(settings, selectedProfileId, settingsMessage, settingsMessageIsError)
                return
            }
        ) {
            is AppResult.Success -> {
                if (settings.value.id != selectedProfileId) return
                // Each id is cut to its first 256 characters, so a 300-character id is stored as
                // its first 256.
                val modelIds = ModelCapabilityRegistry.conversationModelIds(result.data).map { it.take(256) }
                // With no usable ids, settings stay untouched and only an error message is shown.
                if (modelIds.isEmpty()) {
                    settingsMessage.value = "服务商未返回可用模型目录，保留当前默认模型"
                    settingsMessageIsError.value = true
                    return
                }
                // The current model wins if listed; otherwise the first model of the matching
                // preset that appears in the list; otherwise the first listed id. Example: current
                // "a" is absent, preset models are [b, c] and the list is [c, d], so c is chosen.
                val selectedModel = settings.value.model
                    .takeIf { it in modelIds }
                    ?: AiProviderPresets.match(settings.value)
                        ?.models
                        ?.firstOrNull { it.id in modelIds }
                        ?.id
                    ?: modelIds.first()
                // The chosen model is left out of availableModels; the rest are joined with
                // newlines.
                val nextSettings = settings.value.copy(
                    model = selectedModel,
                    availableModels = modelIds
                        .filter { it != selectedModel }
                        .joinToString("\n"),
                )
                when (val saveResult = settingsManager.save(nextSettings)) {
                    SettingsSaveResult.Saved -> {
                        // Only the in-memory state gets an empty knownModelDigest and isPersisted
                        // = true; the saved object is nextSettings without these two changes.
                        settings.value = nextSettings.copy(knownModelDigest = "", isPersisted = true)
                        profiles.value = settingsManager.profiles()
                        viewModel.setModelChoices(profiles.value)
                        // AI counts as configured if any saved profile is available for routing.
                        isAiConfigured.value = profiles.value.any { it.isAvailableForRouting }
                        settingsMessage.value = "已同步 ${modelIds.size} 个账号模型，自动选模已更新"
                        settingsMessageIsError.value = false
                    }
                    is SettingsSaveResult.Invalid -> {
                        // On Invalid or StorageError the catalog was read, but settings state
                        // keeps the old model.
                        settingsMessage.value = "模型目录已读取，但保存失败：${saveResult.message}"
                        settingsMessageIsError.value = true
                    }
                    SettingsSaveResult.StorageError -> {
                        settingsMessage.value = "模型目录已读取，但保存失败，请重试"
                        settingsMessageIsError.value = true
                    }
                }
            }

            is AppResult.Failure -> {
                if (settings.value.id != selectedProfileId) return
                settingsMessage.value = ChatViewModel.errorToUserMessage(result.error)
                settingsMessageIsError.value = true
            }
        }
    } catch (e: Exception) {
        // Catches exceptions thrown after listModels returns, such as from save or profiles.
        reportCatalogFailure(settings, selectedProfileId, settingsMessage, settingsMessageIsError)
    } finally {
        modelsLoading.value = false
    }
}

/**
 * Shared failure reporter; it writes nothing if another profile is now selected.
 */
private fun reportCatalogFailure(
    settings: MutableState<AiSettings>,
    selectedProfileId: String,
    settingsMessage: MutableState<String?>,
    settingsMessageIsError: MutableState<Boolean>,
) {
    if (settings.value.id != selectedProfileId) return
    settingsMessage.value = "读取模型目录失败，请检查网络与服务商配置"
    settingsMessageIsError.value = true
}
