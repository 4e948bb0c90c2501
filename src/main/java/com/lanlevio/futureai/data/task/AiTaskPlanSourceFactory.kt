/*
 * Builds an AiTaskPlanSource for a planning goal by turning the stored provider profiles into
 * routing candidates and letting AutomaticModelSelector pick a profile and model. It then creates
 * a provider for that profile's protocol and attaches pricing and the usage repository. When no
 * model can be selected or the chosen profile cannot be loaded, error throws
 * IllegalStateException.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AutomaticModelSelector
import com.lanlevio.futureai.domain.ai.ModelCapabilityRegistry
import com.lanlevio.futureai.domain.ai.ModelRoutingRequest
import com.lanlevio.futureai.domain.ai.ModelSelection
import com.lanlevio.futureai.domain.ai.TaskClassifier
import com.lanlevio.futureai.domain.usage.UsageRepository

class AiTaskPlanSourceFactory(
    private val settingsManager: AiSettingsManager,
    private val providerRegistry: AiProviderRegistry,
    private val usageRepository: UsageRepository
) {
    fun create(goal: String, requestedModelId: String?, automaticByDefault: Boolean): AiTaskPlanSource {
        val profiles = settingsManager.profiles()
        val candidates = ModelCapabilityRegistry.fromProfiles(profiles)
        val activeProfile = settingsManager.load()
        // A requested id always wins; otherwise null leaves routing to the selector, and the
        // active profile id pins it manually. For example, requestedModelId = null with
        // automaticByDefault = false routes to the active profile.
        val routeProfileId = requestedModelId ?: if (automaticByDefault) null else activeProfile.id
        // The context estimate is the goal's token estimate plus 4,000. Any result other than
        // Selected, such as no fitting enabled model, throws.
        val selection = AutomaticModelSelector.select(
            ModelRoutingRequest(
                prompt = goal,
                manualProfileId = routeProfileId,
                estimatedContextTokens = TaskClassifier.estimateTokens(goal) + 4_000,
                preferredProfileId = activeProfile.id
            ),
            candidates
        ) as? ModelSelection.Selected
            ?: error("没有适合规划目标的启用模型；请检查模型设置和自动选模能力")
        val selected = selection.candidate
        val profile = settingsManager.loadProfile(selected.profileId) ?: error("选中的服务商配置不可读取")
        // The config lambda reads settings for the chosen profile id together with the selected
        // model id, not the profile's default model.
        val provider = providerRegistry.create(profile.providerProtocol) {
            settingsManager.configFor(profile.id, selected.modelId)
        }
        // Prices are taken from the profile only when the selected model is the profile's own
        // model. They are null when the stored text is not a number.
        return AiTaskPlanSource(
            provider = provider,
            providerProfileId = selected.profileId,
            providerName = selected.providerName,
            model = selected.modelId,
            inputUsdPerMillion = profile.inputUsdPerMillion.toDoubleOrNull().takeIf { selected.modelId == profile.model },
            outputUsdPerMillion = profile.outputUsdPerMillion.toDoubleOrNull().takeIf { selected.modelId == profile.model },
            usageRepository = usageRepository
        )
    }
}
