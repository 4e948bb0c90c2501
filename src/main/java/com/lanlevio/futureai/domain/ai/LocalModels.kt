/*
 * Builds the prompt that asks a local model to pick a size tier, then turns its free-form reply
 * into a LocalRouteDecision, or null when no tier is recognizable.
 */
package com.lanlevio.futureai.domain.ai

import com.lanlevio.futureai.core.common.JsonMini

object LocalModels {
    const val DEFAULT_BASE_URL = "http://10.0.2.2:11434/v1"

    fun profileName(tier: LocalModelTier): String = "本地 ${tier.label}"

    fun routerPrompt(userText: String): String = buildString {
        appendLine("你是模型路由器。根据用户请求选择最合适的本地模型层级，只输出 JSON。")
        appendLine("0.4b = 极短问答/闲聊/改写；1b = 一般问答与代码片段；2b = 复杂推理/长文/严谨任务。")
        appendLine("输出格式：{\"tier\":\"0.4b\"|\"1b\"|\"2b\",\"reason\":\"不超过20字\"}")
        append("用户请求：${userText.take(800)}")
    }

    fun parseDecision(raw: String): LocalRouteDecision? {
        // Greedy match from the first brace to the last; if parsing fails, the whole raw reply is
        // scanned, so "use 1b" gives SMALL_1B with an empty reason.
        val json = Regex("\\{[\\s\\S]*\\}").find(raw)?.value ?: raw
        val obj = runCatching { JsonMini.parse(json).asObject() }.getOrNull()
        val tierText = obj?.get("tier")?.asString() ?: raw
        // Check order matters: "0.4" wins over "2b", and "2b" over "1b".
        val tier = when {
            tierText.lowercase().contains("0.4") -> LocalModelTier.TINY_0_4B
            tierText.lowercase().contains("2b") -> LocalModelTier.MEDIUM_2B
            tierText.lowercase().contains("1b") -> LocalModelTier.SMALL_1B
            else -> return null
        }
        return LocalRouteDecision(tier, obj?.get("reason")?.asString().orEmpty())
    }
}
