/*
 * Defines the inputs and outputs of model selection. A request carries the prompt, the image need,
 * an optional manual or preferred choice and a token estimate. Candidates describe (profile,
 * model) pairs with availability, tasks and preference. The result is either one chosen candidate
 * or none, and both cases carry the rejection reasons.
 */
package com.lanlevio.futureai.domain.ai

/** 自动选模时识别出的任务类型。 */
enum class ModelTask { GENERAL, CODING, REASONING, LONG_CONTEXT, ANALYSIS }

/** 服务商当前能否接受请求。 */
enum class ProviderAvailability { READY, UNAVAILABLE, RATE_LIMITED }

/** 候选模型能力信息的来源。 */
enum class CapabilityEvidence { VERIFIED, PROVIDER_DECLARED, UNKNOWN }

/**
 * 一次选模请求。[manualProfileId] 不为 null 时只使用该候选，不会自动切换；
 * [preferredProfileId] 只给该候选加分。
 */
data class ModelRoutingRequest(
    val prompt: String,
    val requiresImages: Boolean = false,
    val manualProfileId: String? = null,
    val estimatedContextTokens: Int = TaskClassifier.estimateTokens(prompt),
    val preferredProfileId: String? = null,
)

/**
 * 一个可选的（配置, 模型）组合。[id] 在候选中唯一；[tasks] 为空表示能力未知。
 */
data class ModelCandidate(
    val id: String,
    val profileId: String,
    val providerName: String,
    val modelId: String,
    val enabled: Boolean = true,
    val availability: ProviderAvailability = ProviderAvailability.READY,
    val supportsImages: Boolean = false,
    val contextWindowTokens: Int? = null,
    val tasks: Set<ModelTask> = emptySet(),
    val preference: Int = 0,
    val capabilityEvidence: CapabilityEvidence = CapabilityEvidence.UNKNOWN,
)

/** 选模结果；[rejected] 把候选 id 映射到淘汰原因。 */
sealed class ModelSelection {
    /**
     * The chosen candidate, together with the task the prompt was classed as and the reasons other
     * candidates were dropped.
     */
    data class Selected(
        val candidate: ModelCandidate,
        val task: ModelTask,
        val explanation: String,
        val rejected: Map<String, String>,
    ) : ModelSelection()

    /**
     * No candidate survived. The task is still reported, and rejected explains why candidates were
     * dropped.
     */
    data class Unavailable(
        val task: ModelTask,
        val rejected: Map<String, String>,
    ) : ModelSelection()
}
