/*
 * Stores AI provider profiles and the active-profile id in a SecureValueStore, validates profiles,
 * and turns one into chat connection parameters. Each changing method reads the whole state
 * through readState, builds a new profile list, and writes it back with a single writeState call.
 * API keys are kept under separate per-profile keys: save writes the key before the list, and
 * remove deletes it only after the list write succeeds. Read failures give an empty state instead
 * of throwing. parseCustomHeaders is used both by validate and by chatConfig; in chatConfig an
 * invalid header block becomes no headers.
 */
package com.lanlevio.futureai.data.settings

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import java.net.URI
import java.util.Locale
import java.util.UUID

/**
 * 服务商配置的存储。配置列表（不含 API Key）以 JSON 保存在 [PROFILES_KEY] 下，每个配置的
 * API Key 单独保存在 "ai_api_key_<配置 id>" 下；两者都经由 [SecureValueStore] 加密保存。
 * JSON 中所有值都写成字符串，与 AppPreferencesManager 一致。
 */
class AiSettingsManager(private val store: SecureValueStore) {
    /** 所有已保存的配置，按保存顺序；存储不可读时为空。 */
    fun profiles(): List<AiSettings> = readState().profiles

    /** 当前启用的配置；没有启用记录时取第一个配置；一个都没有时为空白配置。 */
    fun load(): AiSettings {
        // One snapshot supplies both the active id and the list, so they cannot come from
        // different writes.
        val state = readState()
        return state.profiles.firstOrNull { it.id == state.activeProfileId }
            ?: state.profiles.firstOrNull()
            ?: AiSettings()
    }

    /**
     * Null for an unknown id and also when the store cannot be read; a found profile already
     * carries its API key from decode.
     */
    fun loadProfile(profileId: String): AiSettings? = profiles().firstOrNull { it.id == profileId }

    /**
     * 校验后保存：同 id 的配置被替换，否则追加。空 id 会分配新 id，空名称取服务商名称。
     * 还没有启用的配置时，保存的配置成为启用配置。
     */
    fun save(settings: AiSettings): SettingsSaveResult {
        // Invalid settings return before anything is read or written.
        validate(settings)?.let { return SettingsSaveResult.Invalid(it) }
        // Example: a blank profileId and name with providerName "P" gets a random UUID and the
        // name "P".
        val profile = settings.copy(
            profileId = settings.profileId.ifBlank { UUID.randomUUID().toString() },
            name = settings.name.ifBlank { settings.providerName },
        )
        // Any exception from reading, encoding or the store becomes StorageError rather than
        // propagating.
        return runCatching {
            val state = readState()
            // Replacing in place keeps the profile's position in the list.
            val profiles = if (state.profiles.any { it.id == profile.id }) {
                state.profiles.map { if (it.id == profile.id) profile else it }
            } else {
                state.profiles + profile
            }
            // An existing active id that still names a profile is kept; on a first save into an
            // empty store, the new profile becomes active.
            val active = state.activeProfileId?.takeIf { id -> profiles.any { it.id == id } } ?: profile.id
            // && short-circuits, so the list is not written if the key write fails; if the key
            // write succeeds but the list write fails, the result is StorageError and the key
            // stays stored.
            if (store.putString(apiKeyKey(profile.id), profile.apiKey) && writeState(active, profiles)) {
                SettingsSaveResult.Saved
            } else {
                SettingsSaveResult.StorageError
            }
        }.getOrElse { SettingsSaveResult.StorageError }
    }

    /**
     * 用配置 [profileId] 的连接参数请求模型 [modelId]（为空时用配置的默认模型）；
     * 超时由秒换算为毫秒。配置不存在时为 null。
     */
    fun configFor(profileId: String, modelId: String): AiChatConfig? = loadProfile(profileId)?.chatConfig(modelId)

    /** 记下配置最近一次连接测试的结果文字；配置不存在或写入失败时为 false。 */
    fun recordConnectionTest(profileId: String, message: String): Boolean = runCatching {
        val state = readState()
        // Because runCatching is inline, this return leaves recordConnectionTest directly with
        // false.
        if (state.profiles.none { it.id == profileId }) return false
        // The message is cut to its first 500 characters.
        val profiles = state.profiles.map { if (it.id == profileId) it.copy(lastConnectionTest = message.take(500)) else it }
        writeState(state.activeProfileId, profiles)
    }.getOrDefault(false)

    /** 把配置 [profileId] 设为启用配置；配置不存在或写入失败时为 false。 */
    fun setActive(profileId: String): Boolean = runCatching {
        val state = readState()
        if (state.profiles.none { it.id == profileId }) return false
        // The list is rewritten unchanged and only the active id moves.
        writeState(profileId, state.profiles)
    }.getOrDefault(false)

    /**
     * 删除配置 [profileId] 及其 API Key。删除的是启用配置时，剩下的第一个配置成为启用配置。
     * 配置不存在或写入失败时为 false。
     */
    fun remove(profileId: String): Boolean = runCatching {
        val state = readState()
        if (state.profiles.none { it.id == profileId }) return false
        val profiles = state.profiles.filter { it.id != profileId }
        // Example: [A, B, C] with B active, removing B makes A active; removing the last profile
        // leaves null, which is stored as an empty string.
        val active = state.activeProfileId?.takeIf { id -> profiles.any { it.id == id } } ?: profiles.firstOrNull()?.id
        // The key is deleted only after a successful list write, so a failed write leaves the
        // profile and its key together; the Boolean from store.remove is not used.
        writeState(active, profiles).also { written -> if (written) store.remove(apiKeyKey(profileId)) }
    }.getOrDefault(false)

    /**
     * A decoded snapshot of the stored JSON; the list may be empty and activeProfileId may be
     * null.
     */
    private class State(val activeProfileId: String?, val profiles: List<AiSettings>)

    private fun readState(): State = runCatching {
        // A missing key or a root that is not an object gives an empty state; the inner return
        // leaves readState.
        val root = JsonMini.parse(store.getString(PROFILES_KEY) ?: return State(null, emptyList())).asObject()?.entries
            ?: return State(null, emptyList())
        // Array items that are not objects, or that decode rejects, are dropped without error.
        val profiles = root["profiles"]?.asArray()?.items.orEmpty().mapNotNull { item ->
            item.asObject()?.entries?.let(::decode)
        }
        // A blank id, which is how writeState stores null, reads back as null.
        State(root["activeProfileId"]?.asString()?.takeIf(String::isNotBlank), profiles)
    }.getOrDefault(State(null, emptyList()))

    /**
     * Every field is read as a string, with a missing field giving an empty string; timeouts,
     * routing preference and enabled fall back to a fresh AiSettings' defaults when they do not
     * parse. Each call also reads that profile's key from the store.
     */
    private fun decode(map: Map<String, JsonValue>): AiSettings? {
        fun text(key: String) = map[key]?.asString().orEmpty()
        // Entries without a profileId are discarded.
        val id = text("profileId").ifBlank { return null }
        val defaults = AiSettings()
        return AiSettings(
            profileId = id,
            name = text("name"),
            providerName = text("providerName"),
            baseUrl = text("baseUrl"),
            model = text("model"),
            apiKey = store.getString(apiKeyKey(id)).orEmpty(),
            providerProtocol = runCatching { ProviderProtocol.valueOf(text("providerProtocol")) }
                .getOrDefault(ProviderProtocol.OPENAI_COMPATIBLE),
            availableModels = text("availableModels"),
            knownModelDigest = text("knownModelDigest"),
            isPersisted = true,
            inputUsdPerMillion = text("inputUsdPerMillion"),
            outputUsdPerMillion = text("outputUsdPerMillion"),
            temperature = text("temperature").toDoubleOrNull(),
            maxOutputTokens = text("maxOutputTokens").toIntOrNull(),
            systemInstruction = text("systemInstruction"),
            customHeaders = text("customHeaders"),
            connectTimeoutSeconds = text("connectTimeoutSeconds").toIntOrNull() ?: defaults.connectTimeoutSeconds,
            readTimeoutSeconds = text("readTimeoutSeconds").toIntOrNull() ?: defaults.readTimeoutSeconds,
            routingPreference = text("routingPreference").toIntOrNull() ?: defaults.routingPreference,
            enabled = text("enabled").toBooleanStrictOrNull() ?: defaults.enabled,
            lastConnectionTest = text("lastConnectionTest"),
        )
    }

    /**
     * Every value, including numbers and booleans, is written as a JSON string; a null temperature
     * becomes "" and decode reads it back as null. The apiKey and isPersisted fields are never
     * written here.
     */
    private fun encode(profile: AiSettings): String = listOf(
        "profileId" to profile.id,
        "name" to profile.name,
        "providerName" to profile.providerName,
        "baseUrl" to profile.baseUrl,
        "model" to profile.model,
        "providerProtocol" to profile.providerProtocol.name,
        "availableModels" to profile.availableModels,
        "knownModelDigest" to profile.knownModelDigest,
        "inputUsdPerMillion" to profile.inputUsdPerMillion,
        "outputUsdPerMillion" to profile.outputUsdPerMillion,
        "temperature" to profile.temperature?.toString().orEmpty(),
        "maxOutputTokens" to profile.maxOutputTokens?.toString().orEmpty(),
        "systemInstruction" to profile.systemInstruction,
        "customHeaders" to profile.customHeaders,
        "connectTimeoutSeconds" to profile.connectTimeoutSeconds.toString(),
        "readTimeoutSeconds" to profile.readTimeoutSeconds.toString(),
        "routingPreference" to profile.routingPreference.toString(),
        "enabled" to profile.enabled.toString(),
        "lastConnectionTest" to profile.lastConnectionTest,
    ).joinToString(",", "{", "}") { (key, value) -> "${JsonMini.quote(key)}:${JsonMini.quote(value)}" }

    /**
     * The whole document is replaced in one putString, and its Boolean is the result; a null
     * active id is written as "".
     */
    private fun writeState(activeProfileId: String?, profiles: List<AiSettings>): Boolean = store.putString(
        PROFILES_KEY,
        """{"activeProfileId":${JsonMini.quote(activeProfileId.orEmpty())},"profiles":${profiles.joinToString(",", "[", "]", transform = ::encode)}}""",
    )

    private fun apiKeyKey(profileId: String) = "ai_api_key_$profileId"

    companion object {
        private const val PROFILES_KEY = "ai_profiles_v1"

        /** 配置能否保存与使用；返回第一条问题的说明，没有问题时为 null。 */
        fun validate(settings: AiSettings): String? {
            // Checks run on the trimmed URL; chatConfig trims again when the URL is used.
            val baseUrl = settings.baseUrl.trim()
            val validUrl = runCatching {
                // A malformed string makes URI throw, and runCatching turns that into false;
                // isAbsolute is tested first, so scheme is not null when lowercased.
                val uri = URI(baseUrl)
                uri.isAbsolute && uri.scheme.lowercase(Locale.ROOT) in setOf("http", "https") &&
                    !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null
            }.getOrDefault(false)
            // The first failing check decides the message, so a blank URL together with a blank
            // model reports only the URL.
            return when {
                baseUrl.isEmpty() -> "请填写 Base URL"
                !validUrl -> "Base URL 格式无效：请输入 http 或 https 接口地址"
                settings.model.isBlank() -> "请填写模型名称"
                settings.apiKey.isBlank() -> "请填写 API Key"
                // The range is inclusive, so 0.0 and 2.0 pass.
                settings.temperature != null && settings.temperature !in 0.0..2.0 -> "温度应在 0 到 2 之间"
                settings.maxOutputTokens != null && settings.maxOutputTokens <= 0 -> "最大输出 Token 应大于 0"
                settings.connectTimeoutSeconds <= 0 || settings.readTimeoutSeconds <= 0 -> "超时应大于 0 秒"
                settings.routingPreference !in -20..20 -> "自动选模偏好应在 -20 到 20 之间"
                // Blank prices are allowed; " 1.5 " passes after trimming.
                listOf(settings.inputUsdPerMillion, settings.outputUsdPerMillion)
                    .any { it.isNotBlank() && it.trim().toDoubleOrNull() == null } -> "价格应为数字"
                else -> parseCustomHeaders(settings.customHeaders).exceptionOrNull()?.let { it.message ?: "自定义请求头无效" }
            }
        }
    }
}

/**
 * Reads one "Name: value" header per non-blank line and fails with the first rule a line breaks;
 * names keep the caller's casing.
 */
fun parseCustomHeaders(raw: String): Result<Map<String, String>> = runCatching {
    val lines = raw.lineSequence().map(String::trim).filter(String::isNotBlank).toList()
    // The limit counts only non-blank lines.
    require(lines.size <= 20) { "自定义请求头最多 20 项" }
    val values = mutableMapOf<String, String>()
    val reserved = setOf(
        "authorization", "content-type", "accept", "host", "content-length",
        "connection", "transfer-encoding", "x-api-key", "x-goog-api-key",
        "anthropic-version",
    )
    lines.forEach { line ->
        val separator = line.indexOf(':')
        // A separator index of 0 (line starts with ':') or -1 (no colon) is rejected.
        require(separator > 0) { "请求头格式应为 Name: value" }
        // Only the first colon splits the line, so "X-Trace: a:b" gives the name "X-Trace" and the
        // value "a:b".
        val name = line.substring(0, separator).trim()
        val value = line.substring(separator + 1).trim()
        // Names must be 1 to 128 token characters, with no spaces.
        require(name.matches(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}"))) { "请求头名称无效" }
        // Reserved names are matched case-insensitively, so "Authorization" and "AUTHORIZATION"
        // are both refused.
        require(name.lowercase() !in reserved) { "$name 由 CONIX AI 管理，不能覆盖" }
        // Tab counts as a control character here because its code is below 32.
        require(value.isNotBlank() && value.length <= 2048 && value.none { it == '\r' || it == '\n' || it.code < 32 || it.code == 127 }) {
            "$name 的值为空、过长或包含控制字符"
        }
        // Duplicates are compared without case, so "X-A" followed by "x-a" fails.
        require(values.keys.none { it.equals(name, ignoreCase = true) }) { "请求头名称不能重复：$name" }
        values[name] = value
    }
    // mutableMapOf keeps insertion order, so headers come out in line order.
    values
}

/** 配置 [this] 请求模型 [modelId]（为空时用配置的默认模型）的连接参数；超时由秒换算为毫秒。 */
internal fun AiSettings.chatConfig(modelId: String = model): AiChatConfig = AiChatConfig(
    baseUrl = baseUrl.trim(),
    model = modelId.ifBlank { model }.trim(),
    apiKey = apiKey.trim(),
    temperature = temperature,
    maxOutputTokens = maxOutputTokens,
    systemInstruction = systemInstruction,
    connectTimeoutMs = connectTimeoutSeconds * 1_000,
    readTimeoutMs = readTimeoutSeconds * 1_000,
    customHeaders = parseCustomHeaders(customHeaders).getOrDefault(emptyMap()),
)
