package com.lanlevio.futureai.domain.ai

/**
 * 一次请求所用的连接与推理参数，由 providers 在每次调用时重新读取。
 * 超时为 null 时使用 provider 自己的默认值；[customHeaders] 已经过 parseCustomHeaders 校验。
 * [thinkingBudget] / [enableThinking] 只供 OpenAI 兼容协议中按思考预算控制推理的模型使用。
 */
data class AiChatConfig(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val temperature: Double? = null,
    val maxOutputTokens: Int? = null,
    val systemInstruction: String = "",
    val reasoningEffort: String? = null,
    val serviceTier: String? = null,
    val thinkingBudget: Int? = null,
    val enableThinking: Boolean? = null,
    val connectTimeoutMs: Int? = null,
    val readTimeoutMs: Int? = null,
    val customHeaders: Map<String, String> = emptyMap(),
) {
    /** Base URL、模型名与 API Key 都已填写。 */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && model.isNotBlank() && apiKey.isNotBlank()
}

/** 一次回复的 token 用量：输入（提示）与输出（补全）。 */
data class AiTokenUsage(
    val promptTokens: Int,
    val completionTokens: Int,
)

/** 请求进度：已发出请求；已收到状态行、开始读取回复。 */
enum class AiRequestPhase { REQUESTING, RECEIVING_REPLY }

/** 服务商的接口协议；每个协议对应 data/ai 中的一个 provider。 */
enum class ProviderProtocol {
    OPENAI_COMPATIBLE,
    ANTHROPIC_MESSAGES,
    GEMINI_INTERACTIONS,
    GEMINI_GENERATE_CONTENT,
}

/** 保存服务商配置的结果。 */
sealed class SettingsSaveResult {
    data object Saved : SettingsSaveResult()
    data class Invalid(val message: String) : SettingsSaveResult()
    data object StorageError : SettingsSaveResult()
}
