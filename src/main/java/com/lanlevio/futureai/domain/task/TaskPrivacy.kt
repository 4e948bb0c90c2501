package com.lanlevio.futureai.domain.task

/**
 * 在任务文本写入存储或审计之前隐去明显的密钥与令牌（API key、Bearer 令牌、key=value 形式的口令）。
 */
object TaskPrivacy {
    private const val MASK = "[已隐藏]"

    private val patterns = listOf(
        // OpenAI / Anthropic style keys: sk-..., sk-ant-...
        Regex("""\bsk-[A-Za-z0-9_\-]{16,}"""),
        // Google API keys.
        Regex("""\bAIza[0-9A-Za-z_\-]{30,}"""),
        // GitHub tokens.
        Regex("""\bgh[pousr]_[A-Za-z0-9]{20,}"""),
    )
    private val bearer = Regex("""(?i)\b(bearer)\s+[A-Za-z0-9._~+/\-]{16,}=*""")
    private val keyValue = Regex("""(?i)\b(api[_-]?key|access[_-]?token|secret|password|passwd|token)(\s*[:=]\s*)("[^"]*"|'[^']*'|[^\s,;&]+)""")

    fun sanitize(text: String): String {
        var result = text
        patterns.forEach { result = it.replace(result, MASK) }
        result = bearer.replace(result) { "${it.groupValues[1]} $MASK" }
        result = keyValue.replace(result) { "${it.groupValues[1]}${it.groupValues[2]}$MASK" }
        return result
    }
}
