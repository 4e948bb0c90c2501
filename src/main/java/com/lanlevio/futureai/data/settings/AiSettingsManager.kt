package com.lanlevio.futureai.data.settings

/**
 * Any failed check becomes a failed Result rather than a thrown exception. Blank lines are dropped
 * before the 20-line cap is applied.
 */
fun parseCustomHeaders(raw: String): Result<Map<String, String>> = runCatching {
    val lines = raw.lineSequence().map(String::trim).filter(String::isNotBlank).toList()
    require(lines.size <= 20) { "自定义请求头最多 20 项" }
    val values = mutableMapOf<String, String>()
    val reserved = setOf(
        "authorization", "content-type", "accept", "host", "content-length",
        "connection", "transfer-encoding", "x-api-key", "x-goog-api-key",
        "anthropic-version",
    )
    lines.forEach { line ->
        val separator = line.indexOf(':')
        require(separator > 0) { "请求头格式应为 Name: value" }
        val name = line.substring(0, separator).trim()
        // The line is split at the first colon only, so "X-Id: a:b" gives the value "a:b".
        val value = line.substring(separator + 1).trim()
        require(name.matches(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}"))) { "请求头名称无效" }
        require(name.lowercase() !in reserved) { "$name 由 CONIX AI 管理，不能覆盖" }
        require(value.isNotBlank() && value.length <= 2048 && value.none { it == '\r' || it == '\n' || it.code < 32 || it.code == 127 }) {
            "$name 的值为空、过长或包含控制字符"
        }
        // Names are compared ignoring case, so "X-A" after "x-a" is rejected.
        require(values.keys.none { it.equals(name, ignoreCase = true) }) { "请求头名称不能重复：$name" }
        values[name] = value
    }
    values
}
