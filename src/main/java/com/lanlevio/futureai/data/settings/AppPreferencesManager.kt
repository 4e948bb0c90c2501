/*
 * Stores the app preferences as one JSON object of quoted strings under a single key in the
 * SecureValueStore, and reads them back with per-field fallbacks. load parses the stored text and
 * falls back to a default for each field that is missing or unreadable. It then gives the profile
 * a generated id if it has none and runs a one-time design migration keyed on visualDesignVersion.
 * When the result differs from what was stored, load writes it back through save. save normalizes
 * and serializes every field, and reset is save applied to a default AppPreferences.
 */
package com.lanlevio.futureai.data.settings

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.domain.settings.AccentColor
import com.lanlevio.futureai.domain.settings.AppLanguage
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.domain.settings.ChatBackdropStyle
import com.lanlevio.futureai.domain.settings.RoutingMode
import com.lanlevio.futureai.domain.settings.ThemeMode
import com.lanlevio.futureai.domain.settings.VisualTheme
import com.lanlevio.futureai.domain.task.TaskAuthorizationPolicy
import java.util.UUID

class AppPreferencesManager(private val store: SecureValueStore) {
    /**
     * Any exception in parsing, migration or saving is caught by the outer runCatching, which
     * returns a default AppPreferences. So a corrupt entry never fails the caller, but it also
     * never gets overwritten here.
     */
    fun load(): AppPreferences = runCatching {
        val raw = store.getString(KEY).orEmpty()
        // If the stored text is not a JSON object, load returns the defaults without writing
        // anything back.
        val map = JsonMini.parse(raw).asObject()?.entries ?: return@runCatching AppPreferences()
        // The version is read from a string, because save writes every value as a quoted string. A
        // missing or unparsable value counts as 0, which sends the entry through the full
        // migration below.
        val designVersion = map["visualDesignVersion"]?.asString()?.toIntOrNull() ?: 0
        // Each enum is parsed with valueOf inside runCatching, so an unknown name such as a
        // removed theme falls back to its default. Strings are truncated on load, for example the
        // profile name to 40 characters and longTermMemory to 5000.
        val preferences = AppPreferences(
            language = map["language"]?.asString()?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() } ?: AppLanguage.CHINESE,
            themeMode = map["themeMode"]?.asString()?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM,
            visualTheme = map["visualTheme"]?.asString()?.let { runCatching { VisualTheme.valueOf(it) }.getOrNull() }
                ?: if (map["themeMode"]?.asString() == "LIGHT") VisualTheme.ARCTIC else VisualTheme.MONOCHROME_BLACK,
            followSystemTheme = bool(map, "followSystemTheme", false),
            accentColor = map["accentColor"]?.asString()?.let { runCatching { AccentColor.valueOf(it) }.getOrNull() } ?: AccentColor.BLUE,
            glassIntensity = map["glassIntensity"]?.asString()?.toFloatOrNull() ?: 0.55f,
            frostedGlass = bool(map, "frostedGlass", false),
            visualDesignVersion = designVersion,
            lowPerformanceMode = bool(map, "lowPerformanceMode", false),
            dynamicBackground = bool(map, "dynamicBackground", false),
            fontScale = map["fontScale"]?.asString()?.toFloatOrNull() ?: 1f,
            onboardingDone = bool(map, "onboardingDone", false),
            localProfileName = map["localProfileName"]?.asString().orEmpty().take(40),
            localProfileId = map["localProfileId"]?.asString().orEmpty().take(64),
            compactChat = bool(map, "compactChat", false),
            animationsEnabled = bool(map, "animationsEnabled", true),
            startupAnimationEnabled = bool(map, "startupAnimationEnabled", true),
            chatBackdropStyle = map["chatBackdropStyle"]?.asString()?.let { runCatching { ChatBackdropStyle.valueOf(it) }.getOrNull() } ?: ChatBackdropStyle.THEME,
            showModelNames = bool(map, "showModelNames", true),
            showRoutingReason = bool(map, "showRoutingReason", false),
            routingMode = map["routingMode"]?.asString()?.let { runCatching { RoutingMode.valueOf(it) }.getOrNull() } ?: RoutingMode.MANUAL,
            inheritGlobalModel = bool(map, "inheritGlobalModel", true),
            defaultModelChoiceId = map["defaultModelChoiceId"]?.asString().orEmpty().take(256),
            lastSelectedModelChoiceId = map["lastSelectedModelChoiceId"]?.asString().orEmpty().take(256),
            voiceInputEnabled = bool(map, "voiceInputEnabled", true),
            textToSpeechEnabled = bool(map, "textToSpeechEnabled", true),
            startupUpdateCheck = bool(map, "startupUpdateCheck", true),
            historyLimit = map["historyLimit"]?.asString()?.toIntOrNull() ?: 0,
            taskModeEnabled = bool(map, "taskModeEnabled", true),
            taskAuthorizationPolicy = map["taskAuthorizationPolicy"]?.asString()?.let { runCatching { TaskAuthorizationPolicy.valueOf(it) }.getOrNull() }
                ?: TaskAuthorizationPolicy.CONFIRM_SIDE_EFFECTS,
            taskMaxSteps = numberString(map, "taskMaxSteps", 12).toIntOrNull() ?: 12,
            taskMaxRetries = numberString(map, "taskMaxRetries", 1).toIntOrNull() ?: 1,
            taskStepTimeoutMs = numberString(map, "taskStepTimeoutMs", 30_000).toLongOrNull() ?: 30_000L,
            taskTotalTimeoutMs = numberString(map, "taskTotalTimeoutMs", 300_000).toLongOrNull() ?: 300_000L,
            requireTaskPlanReview = bool(map, "requireTaskPlanReview", true),
            retainTaskHistory = bool(map, "retainTaskHistory", true),
            longTermMemory = map["longTermMemory"]?.asString().orEmpty().take(5000)
        ).normalized()
        // An id that is blank after truncation to 64 characters is replaced by a random UUID, so
        // every loaded profile has an id.
        val withProfile = if (preferences.localProfileId.isBlank()) {
            preferences.copy(localProfileId = UUID.randomUUID().toString())
        } else {
            preferences
        }
        // 一次性迁移：按存储的 visualDesignVersion 调整旧版主题、强调色与玻璃强度。
        // visualDesignVersion 用于记录设计系统版本，防止每次启动重复重置用户主动修改。
        if (designVersion < 3) {
            // Entries older than version 3 get several changes: the old dark themes are remapped,
            // the accent is forced to BLUE, and the version jumps straight to 4, so the version-3
            // branch is never also needed. The remapping reads preferences rather than
            // withProfile, which is safe because the two differ only in localProfileId.
            val migrated = withProfile.copy(
                visualTheme = when (preferences.visualTheme) {
                    // A missing visualTheme with themeMode other than "LIGHT" defaults to
                    // MONOCHROME_BLACK, so an old entry without a theme ends up as GRAPHITE here.
                    VisualTheme.LIQUID_INDIGO, VisualTheme.OBSIDIAN, VisualTheme.MONOCHROME_BLACK -> VisualTheme.GRAPHITE
                    VisualTheme.AURORA -> VisualTheme.DEEP_SEA
                    else -> preferences.visualTheme
                },
                accentColor = AccentColor.BLUE,
                glassIntensity = when (preferences.glassIntensity) {
                    // This is exact float equality. A stored "0.32" becomes 0.55, while "0.33" is
                    // kept as it is.
                    0.18f, 0.32f, 0.60f -> 0.55f
                    else -> preferences.glassIntensity
                },
                visualDesignVersion = 4
            )
            // Saving stamps version 4 into storage, so the migration does not run again and undo
            // later user changes. The Boolean result is ignored: if the write fails, the migrated
            // value is still returned and the migration repeats on the next load.
            save(migrated)
            migrated
        } else if (designVersion < 4) {
            // For version-3 entries, only a NEUTRAL accent is changed to BLUE; the theme and glass
            // settings stay as they are.
            val migrated = withProfile.copy(
                accentColor = if (preferences.accentColor == AccentColor.NEUTRAL) AccentColor.BLUE else preferences.accentColor,
                visualDesignVersion = 4
            )
            save(migrated)
            migrated
        } else {
            // The reference check works because withProfile is the same object as preferences
            // unless a new id was generated. So the store is written only when an id was just
            // created.
            if (withProfile !== preferences) save(withProfile)
            withProfile
        }
    }.getOrDefault(AppPreferences())

    /**
     * Returns the store's putString result, so false means nothing was persisted. Booleans and
     * numbers are written as strings, so load reads them back with asString plus parsing.
     */
    fun save(value: AppPreferences): Boolean {
        // Normalization runs again here, so values passed in directly are stored in normalized
        // form too.
        val preferences = value.normalized()
        val json = listOf(
            "language" to preferences.language.name,
            "themeMode" to preferences.themeMode.name,
            "visualTheme" to preferences.visualTheme.name,
            "followSystemTheme" to preferences.followSystemTheme.toString(),
            "accentColor" to preferences.accentColor.name,
            "glassIntensity" to preferences.glassIntensity.toString(),
            "frostedGlass" to preferences.frostedGlass.toString(),
            "visualDesignVersion" to preferences.visualDesignVersion.toString(),
            "lowPerformanceMode" to preferences.lowPerformanceMode.toString(),
            "dynamicBackground" to preferences.dynamicBackground.toString(),
            "fontScale" to preferences.fontScale.toString(),
            "onboardingDone" to preferences.onboardingDone.toString(),
            "localProfileName" to preferences.localProfileName,
            "localProfileId" to preferences.localProfileId,
            "compactChat" to preferences.compactChat.toString(),
            "animationsEnabled" to preferences.animationsEnabled.toString(),
            "startupAnimationEnabled" to preferences.startupAnimationEnabled.toString(),
            "chatBackdropStyle" to preferences.chatBackdropStyle.name,
            "showModelNames" to preferences.showModelNames.toString(),
            "showRoutingReason" to preferences.showRoutingReason.toString(),
            "routingMode" to preferences.routingMode.name,
            "inheritGlobalModel" to preferences.inheritGlobalModel.toString(),
            "defaultModelChoiceId" to preferences.defaultModelChoiceId,
            "lastSelectedModelChoiceId" to preferences.lastSelectedModelChoiceId,
            "voiceInputEnabled" to preferences.voiceInputEnabled.toString(),
            "textToSpeechEnabled" to preferences.textToSpeechEnabled.toString(),
            "startupUpdateCheck" to preferences.startupUpdateCheck.toString(),
            "historyLimit" to preferences.historyLimit.toString(),
            "taskModeEnabled" to preferences.taskModeEnabled.toString(),
            "taskAuthorizationPolicy" to preferences.taskAuthorizationPolicy.name,
            "taskMaxSteps" to preferences.taskMaxSteps.toString(),
            "taskMaxRetries" to preferences.taskMaxRetries.toString(),
            "taskStepTimeoutMs" to preferences.taskStepTimeoutMs.toString(),
            "taskTotalTimeoutMs" to preferences.taskTotalTimeoutMs.toString(),
            "requireTaskPlanReview" to preferences.requireTaskPlanReview.toString(),
            "retainTaskHistory" to preferences.retainTaskHistory.toString(),
            "longTermMemory" to preferences.longTermMemory
        ).joinToString(separator = ",", prefix = "{", postfix = "}") { (key, content) -> JsonMini.quote(key) + ":" + JsonMini.quote(content) }
        return store.putString(KEY, json)
    }

    /**
     * This writes the defaults as given. If their localProfileId is blank, the next load generates
     * a fresh id and saves it.
     */
    fun reset(): Boolean = save(AppPreferences())

    /**
     * A real JSON boolean is accepted first, then a string matched strictly: "true" or "false"
     * parse, while "TRUE" or "1" give the fallback.
     */
    private fun bool(map: Map<String, JsonValue>, key: String, fallback: Boolean): Boolean =
        map[key]?.let { (it as? JsonValue.JBool)?.value } ?: map[key]?.asString()?.toBooleanStrictOrNull() ?: fallback

    /**
     * Returns the raw string, so the caller's toIntOrNull or toLongOrNull still applies its own
     * fallback. For example, a missing taskMaxSteps yields "12", and a stored "abc" parses to null
     * and also ends as 12.
     */
    private fun numberString(map: Map<String, JsonValue>, key: String, fallback: Int): String {
        val value = map[key] ?: return fallback.toString()
        // A bare JSON number is converted with toLong before being turned into text, so a number
        // with a fractional part loses it.
        return value.asString() ?: (value as? JsonValue.JNumber)?.value?.toLong()?.toString() ?: fallback.toString()
    }

    companion object {
        /**
         * Renaming this key would make load see no stored entry and return the defaults.
         */
        const val KEY = "app_preferences_v1"
    }
}
