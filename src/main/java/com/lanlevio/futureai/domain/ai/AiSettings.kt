/*
 * Holds one provider profile in the form the settings screen edits it. Routing reads it through
 * isAvailableForRouting and modelIds, which ModelCapabilityRegistry.fromProfiles expands into one
 * candidate per model. Prices and timeouts stay as entered, so each reader converts them itself.
 */
package com.lanlevio.futureai.domain.ai

/**
 * 一个服务商配置（profile）。无参构造得到空白配置；[profileId] 为空时 AiSettingsManager.save
 * 会分配新 id。[availableModels] 是账号中除 [model] 外其他模型 id，按行分隔。
 * 价格与超时以文本框中的形式保存：价格为文本（单位 USD / 百万 token），超时单位为秒。
 * [isPersisted] 只在内存中标记该配置来自存储，不写入存储。
 */
data class AiSettings(
    val profileId: String = "",
    val name: String = "",
    val providerName: String = "",
    val baseUrl: String = "",
    val model: String = "",
    val apiKey: String = "",
    val providerProtocol: ProviderProtocol = ProviderProtocol.OPENAI_COMPATIBLE,
    val availableModels: String = "",
    val knownModelDigest: String = "",
    val isPersisted: Boolean = false,
    val inputUsdPerMillion: String = "",
    val outputUsdPerMillion: String = "",
    val temperature: Double? = null,
    val maxOutputTokens: Int? = null,
    val systemInstruction: String = "",
    val customHeaders: String = "",
    val connectTimeoutSeconds: Int = 15,
    val readTimeoutSeconds: Int = 60,
    val routingPreference: Int = 0,
    val enabled: Boolean = true,
    val lastConnectionTest: String = "",
) {
    /**
     * Alias of profileId. Candidate ids in ModelCapabilityRegistry are built from it, so a blank
     * profileId yields candidate ids that are blank or begin with "::".
     */
    val id: String get() = profileId

    /** 已启用，且 Base URL、模型与 API Key 都已填写：可被手动或自动选模使用。 */
    val isAvailableForRouting: Boolean
        get() = enabled && baseUrl.isNotBlank() && model.isNotBlank() && apiKey.isNotBlank()

    /** [model] 在前，随后是 [availableModels] 中的其他模型；去空白、去重。 */
    fun modelIds(): List<String> =
        (listOf(model) + availableModels.lines()).map(String::trim).filter(String::isNotBlank).distinct()
}
