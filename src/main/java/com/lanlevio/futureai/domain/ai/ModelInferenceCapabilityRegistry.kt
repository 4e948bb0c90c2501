/*
 * Builds a ModelInferenceCapabilities for a provider protocol, provider display name and model id
 * from a fixed set of shared reasoning-level and tier lists. forModel first reduces the model id
 * to a lowercase final path segment. It then branches on protocol. In the OpenAI-compatible
 * branch, the provider name picks a vendor family, and an ordered chain of exact-or-prefix tests
 * on the id picks one list. Any combination that matches nothing gets a default-constructed
 * ModelInferenceCapabilities. The object has no mutable fields, so calls share no changing state.
 */
package com.lanlevio.futureai.domain.ai

object ModelInferenceCapabilityRegistry {
    /**
     * Base list of five levels, low through max, without none; openAiLevelsWithNone is derived
     * from it, so an edit here changes both lists.
     */
    private val openAiLevels = listOf(
        ReasoningLevel("low", "Low"),
        ReasoningLevel("medium", "Balanced"),
        ReasoningLevel("high", "High"),
        ReasoningLevel("xhigh", "Ultra"),
        ReasoningLevel("max", "Max"),
    )
    /**
     * Six levels: none followed by the five of openAiLevels, in that order.
     */
    private val openAiLevelsWithNone = listOf(ReasoningLevel("none", "None")) + openAiLevels
    /**
     * Written out rather than derived, so it does not follow edits to openAiLevels; it equals
     * openAiLevelsWithNone minus the final max entry.
     */
    private val openAiLevelsWithoutMax = listOf(
        ReasoningLevel("none", "None"),
        ReasoningLevel("low", "Low"),
        ReasoningLevel("medium", "Balanced"),
        ReasoningLevel("high", "High"),
        ReasoningLevel("xhigh", "Ultra"),
    )
    /**
     * Starts at medium, so neither none nor low is offered to the pro ids that use this list.
     */
    private val openAiProLevels = listOf(
        ReasoningLevel("medium", "Balanced"),
        ReasoningLevel("high", "High"),
        ReasoningLevel("xhigh", "Ultra"),
    )
    /**
     * The only tier list used by OpenAI branches; branches that pass no serviceTiers fall back to
     * the constructor default.
     */
    private val openAiFast = listOf(
        InferenceTier("default", "Standard"),
        InferenceTier("fast", "Fast"),
    )
    private val geminiLevels = listOf(
        ReasoningLevel("low", "Fast"),
        ReasoningLevel("medium", "Balanced"),
        ReasoningLevel("high", "Deep"),
    )
    private val claudeLevels = listOf(
        ReasoningLevel("low", "Fast"),
        ReasoningLevel("medium", "Balanced"),
        ReasoningLevel("high", "High"),
        ReasoningLevel("max", "Max"),
    )
    private val deepSeekV4Levels = listOf(
        ReasoningLevel("low", "Low"),
        ReasoningLevel("high", "High"),
        ReasoningLevel("max", "Max"),
    )
    private val qwen38Levels = listOf(
        ReasoningLevel("low", "Low"),
        ReasoningLevel("medium", "Balanced"),
        ReasoningLevel("xhigh", "Ultra", "xhigh"),
    )
    private val glm53Levels = listOf(
        ReasoningLevel("low", "Low"),
        ReasoningLevel("high", "High"),
        ReasoningLevel("max", "Max"),
    )
    private val glm52Levels = listOf(
        ReasoningLevel("high", "High"),
        ReasoningLevel("max", "Max"),
    )
    /**
     * The only list paired with ReasoningParameter.THINKING_BUDGET, in the Aliyun qwen3 branch;
     * every other branch keeps the default reasoningParameter.
     */
    private val qwenBudgetLevels = listOf(
        ReasoningLevel("low", "Low"),
        ReasoningLevel("medium", "Balanced"),
        ReasoningLevel("high", "High"),
        ReasoningLevel("max", "Max"),
    )

    fun forModel(
        protocol: ProviderProtocol,
        providerName: String,
        modelId: String,
    ): ModelInferenceCapabilities {
        // Keeps the part after the last slash and lowercases it, so "openai/GPT-5.5-Pro" becomes
        // "gpt-5.5-pro"; all later id tests compare against lowercase literals, while the provider
        // name is matched case-insensitively instead.
        val normalized = modelId.substringAfterLast('/').lowercase()
        return when (protocol) {
            ProviderProtocol.OPENAI_COMPATIBLE -> {
                val provider = providerName.trim()
                val isOpenAi = provider.contains("OpenAI", ignoreCase = true)
                val isDeepSeek = provider.contains("DeepSeek", ignoreCase = true)
                val isAliyun = provider.contains("阿里云百炼", ignoreCase = true) ||
                    provider.contains("Alibaba Cloud Model Studio", ignoreCase = true)
                // Vendor checks run before the OpenAI chain, so a DeepSeek or Aliyun provider
                // whose model id matches none of its rules reaches the OpenAI chain only if its
                // name also contains OpenAI.
                if (isDeepSeek && (normalized == "deepseek-flash" || normalized.startsWith("deepseek-v4"))) {
                    ModelInferenceCapabilities(reasoningLevels = deepSeekV4Levels)
                } else if (isAliyun && (normalized.startsWith("qwen3.8"))) {
                    ModelInferenceCapabilities(reasoningLevels = qwen38Levels)
                } else if (isAliyun &&
                    (normalized.startsWith("qwen3.7") || normalized.startsWith("qwen3.6") ||
                        normalized.startsWith("qwen3.5") || normalized.startsWith("qwen3-vl") ||
                        normalized.startsWith("qwen3-"))
                ) {
                    ModelInferenceCapabilities(
                        reasoningLevels = qwenBudgetLevels,
                        reasoningParameter = ReasoningParameter.THINKING_BUDGET,
                    )
                } else if (isAliyun && normalized.startsWith("deepseek-v4")) {
                    ModelInferenceCapabilities(reasoningLevels = deepSeekV4Levels)
                } else if (isAliyun && normalized.startsWith("glm-5.3")) {
                    ModelInferenceCapabilities(reasoningLevels = glm53Levels)
                } else if (isAliyun && (
                        normalized.startsWith("glm-5.2") ||
                            normalized.startsWith("glm-5.1") ||
                            normalized == "glm-5"
                        )
                ) {
                    ModelInferenceCapabilities(reasoningLevels = glm52Levels)
                } else if (!isOpenAi) {
                    // A provider lacking OpenAI in its name that matched no DeepSeek or Aliyun
                    // rule stops here, so OpenAI-style ids served through it get only the default
                    // capabilities.
                    ModelInferenceCapabilities()
                } else if (normalized == "gpt-6.2-astra" || normalized.startsWith("gpt-6.2-astra-")) {
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevels,
                        serviceTiers = openAiFast,
                    )
                } else if (normalized == "gpt-6.2-sol" || normalized.startsWith("gpt-6.2-sol-")) {
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevels,
                        serviceTiers = openAiFast,
                    )
                } else if (normalized == "gpt-6.1-terra" || normalized.startsWith("gpt-6.1-terra-")) {
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevelsWithNone,
                        serviceTiers = openAiFast,
                    )
                } else if (normalized == "gpt-6.1-sol" || normalized.startsWith("gpt-6.1-sol-")) {
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevels,
                        serviceTiers = openAiFast,
                    )
                } else if (normalized == "gpt-6-astra" || normalized.startsWith("gpt-6-astra-")) {
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevels,
                        serviceTiers = openAiFast,
                    )
                } else if (listOf("gpt-6-sol", "gpt-6-luna").any {
                        normalized == it || normalized.startsWith("$it-")
                    }
                ) {
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevelsWithNone,
                        serviceTiers = openAiFast,
                    )
                } else if (normalized == "gpt-5.6" || normalized.startsWith("gpt-5.6-sol-") || normalized == "gpt-5.6-sol") {
                    // Covers bare gpt-5.6 and the sol variant only; terra and luna ids go through
                    // the next test, which yields the same lists.
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevelsWithNone,
                        serviceTiers = openAiFast,
                    )
                } else if (listOf("gpt-5.6-terra", "gpt-5.6-luna").any {
                        normalized == it || normalized.startsWith("$it-")
                    }
                ) {
                    ModelInferenceCapabilities(
                        reasoningLevels = openAiLevelsWithNone,
                        serviceTiers = openAiFast,
                    )
                } else if (normalized == "gpt-5.5-pro" || normalized.startsWith("gpt-5.5-pro-")) {
                    // Must stay ahead of the gpt-5.5 test below: "gpt-5.5-pro-2" also starts with
                    // "gpt-5.5-", so reordering would give pro ids the five-level list instead of
                    // openAiProLevels.
                    ModelInferenceCapabilities(reasoningLevels = openAiProLevels)
                } else if (normalized == "gpt-5.5" || normalized.startsWith("gpt-5.5-")) {
                    ModelInferenceCapabilities(reasoningLevels = openAiLevelsWithoutMax)
                } else if (normalized == "gpt-5.4-pro" || normalized.startsWith("gpt-5.4-pro-")) {
                    // Same ordering rule as the gpt-5.5 pro test, here ahead of the gpt-5.4 test.
                    ModelInferenceCapabilities(reasoningLevels = openAiProLevels)
                } else if (listOf("gpt-5.4", "gpt-5.4-mini").any {
                        normalized == it || normalized.startsWith("$it-")
                    }
                ) {
                    ModelInferenceCapabilities(reasoningLevels = openAiLevelsWithoutMax)
                } else if (normalized == "gpt-5.2" || normalized.startsWith("gpt-5.2-")) {
                    ModelInferenceCapabilities(reasoningLevels = openAiLevelsWithoutMax)
                } else if (normalized == "o3" || normalized.startsWith("o3-") ||
                    normalized == "o4-mini" || normalized.startsWith("o4-mini-")
                ) {
                    ModelInferenceCapabilities(
                        listOf(
                            ReasoningLevel("low", "Low"),
                            ReasoningLevel("medium", "Balanced"),
                            ReasoningLevel("high", "High"),
                        ),
                    )
                } else {
                    // OpenAI-provider ids matched by no test above, such as a gpt-4 id, fall back
                    // to the default capabilities.
                    ModelInferenceCapabilities()
                }
            }
            // Prefix tests only, and the provider name is ignored: "claude-opus-4-6-latest" gets
            // claudeLevels, while "claude-opus-4-5" gets the default.
            ProviderProtocol.ANTHROPIC_MESSAGES -> if (
                normalized.startsWith("claude-opus-4-6") ||
                normalized.startsWith("claude-sonnet-4-6") ||
                normalized.startsWith("claude-opus-5") ||
                normalized.startsWith("claude-sonnet-5") ||
                normalized.startsWith("claude-haiku-5")
            ) ModelInferenceCapabilities(
                claudeLevels,
            ) else ModelInferenceCapabilities()
            // Example: "models/gemini-2.5-flash" normalizes to "gemini-2.5-flash" and gets all
            // three geminiLevels plus the standard and priority tiers built inline below, which
            // differ from the OpenAI fast tier.
            ProviderProtocol.GEMINI_GENERATE_CONTENT -> if (
                normalized.startsWith("gemini-3") || normalized.startsWith("gemini-2.5")
            ) {
                // Gemini 3 Pro offers no medium level
                val levels = if (normalized.startsWith("gemini-3-pro")) {
                    geminiLevels.filter { it.apiValue != "medium" }
                } else {
                    geminiLevels
                }
                ModelInferenceCapabilities(
                    levels,
                    listOf(
                        InferenceTier("default", "Standard"),
                        InferenceTier("priority", "Priority"),
                    ),
                )
            } else ModelInferenceCapabilities()
            // This protocol returns the default capabilities for every model id.
            ProviderProtocol.GEMINI_INTERACTIONS -> ModelInferenceCapabilities()
        }
    }
}
