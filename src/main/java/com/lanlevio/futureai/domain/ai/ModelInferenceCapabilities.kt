package com.lanlevio.futureai.domain.ai

/**
 * 一个推理深度档位。[apiValue] 是发给服务商的取值，[title] 是界面名称；[wireValue] 不为 null 时
 * 表示该档位在请求中另有写法。
 */
data class ReasoningLevel(
    val apiValue: String,
    val title: String,
    val wireValue: String? = null,
)

/** 一个服务档位（如 default / fast / priority）。 */
data class InferenceTier(
    val apiValue: String,
    val title: String,
)

/** 推理深度在请求中的表达方式：reasoning_effort 取值，或思考开关加 token 预算。 */
enum class ReasoningParameter { REASONING_EFFORT, THINKING_BUDGET }

/** 某个模型提供的推理档位与服务档位。 */
data class ModelInferenceCapabilities(
    val reasoningLevels: List<ReasoningLevel> = emptyList(),
    val serviceTiers: List<InferenceTier> = emptyList(),
    val reasoningParameter: ReasoningParameter = ReasoningParameter.REASONING_EFFORT,
)
