/*
 * Declares the local model size tiers, and the routing decision that picks one of them with a
 * reason.
 */
package com.lanlevio.futureai.domain.ai

/** 本地模型的三个规模层级。 */
enum class LocalModelTier(val label: String) {
    TINY_0_4B("0.4B"),
    SMALL_1B("1B"),
    MEDIUM_2B("2B"),
}

/** 本地路由模型给出的选择及理由。 */
data class LocalRouteDecision(
    val tier: LocalModelTier,
    val reason: String,
)
