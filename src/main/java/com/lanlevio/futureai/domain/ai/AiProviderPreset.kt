/*
 * Built-in provider presets are plain data: an endpoint, a protocol that defaults to
 * OpenAI-compatible, and the recommended model entries.
 */
package com.lanlevio.futureai.domain.ai

/** 一个内置服务商预设：固定的接口地址、协议与推荐模型。 */
data class AiProviderPreset(
    val id: String,
    val label: String,
    val description: String,
    val baseUrl: String,
    val protocol: ProviderProtocol = ProviderProtocol.OPENAI_COMPATIBLE,
    val models: List<AiModelPreset>,
) {
    /** 列表中显示在名称下方的一行说明。 */
    val subtitle: String get() = description
}

/** 预设中的一个模型；[label] 缺省时显示模型 id。 */
data class AiModelPreset(
    val id: String,
    val label: String = id,
)

/**
 * Wraps each id, in the given order, as a model whose label falls back to the id.
 */
internal fun catalogModels(vararg ids: String): List<AiModelPreset> {
    return ids.map { AiModelPreset(it) }
}
