/*
 * Holds the user's settings as one immutable value, with a default for every field, plus the enums
 * those fields use. Changes are made with copy(). normalized() then clamps numbers and cuts text
 * lengths, so out-of-range input is corrected rather than rejected. For example, fontScale 2.0
 * becomes 1.25, taskMaxSteps 0 becomes 1, a negative historyLimit becomes 0, and a 10 s total task
 * timeout becomes 30 s. Fields that normalized() does not touch, such as the enums and flags, keep
 * whatever value they were given.
 */
package com.lanlevio.futureai.domain.settings

import com.lanlevio.futureai.domain.task.TaskAuthorizationPolicy

/** 界面语言：appText(zh, en) 按它选择中文或英文文案。 */
enum class AppLanguage { CHINESE, ENGLISH }

/** 视觉主题；LiquidSpecs 的 spec() 对每一项给出一套液态玻璃配色。 */
enum class VisualTheme {
    /**
     * There are nine themes. The AppPreferences default is MONOCHROME_BLACK, and followSystemTheme
     * is a separate flag rather than an entry here.
     */
    MONOCHROME_BLACK, MONOCHROME_WHITE, LIQUID_INDIGO, OBSIDIAN, GRAPHITE, MIDNIGHT, DEEP_SEA, AURORA, ARCTIC
}

/** 强调色（ARGB）。NEUTRAL 在 spec() 中改用正文颜色，它的取值只是占位。 */
enum class AccentColor(val primaryHex: Long, val brightHex: Long, val secondaryHex: Long) {
    /**
     * The literals exceed the Int range, hence Long. Each has alpha 0xFF, so every accent colour
     * is fully opaque.
     */
    BLUE(0xFF3C82F6, 0xFF6EA8FF, 0xFF7BD9F5),
    /**
     * AppPreferences defaults to BLUE, so NEUTRAL applies only when it is chosen explicitly.
     */
    NEUTRAL(0xFF8E8E96, 0xFFB4B4BC, 0xFFA4A4AE)
}

/** 明暗模式：跟随系统、浅色或深色。 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

/** 选模方式：手动选择模型，或按任务自动选模。 */
enum class RoutingMode { MANUAL, AUTOMATIC }

/** 聊天页背景样式；THEME 使用当前视觉主题的背景。 */
enum class ChatBackdropStyle { THEME }

/**
 * 应用偏好，由 AppPreferencesManager 以 JSON 保存在 SecureValueStore 中。
 * 无参构造即为默认值；visualDesignVersion 默认为当前设计版本 4，因此 reset() 后的数据不会再被迁移。
 */
data class AppPreferences(
    val language: AppLanguage = AppLanguage.CHINESE,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val visualTheme: VisualTheme = VisualTheme.MONOCHROME_BLACK,
    val followSystemTheme: Boolean = false,
    val accentColor: AccentColor = AccentColor.BLUE,
    val glassIntensity: Float = 0.55f,
    val frostedGlass: Boolean = false,
    val visualDesignVersion: Int = 4,
    val lowPerformanceMode: Boolean = false,
    val dynamicBackground: Boolean = false,
    val fontScale: Float = 1f,
    val onboardingDone: Boolean = false,
    val localProfileName: String = "",
    val localProfileId: String = "",
    val compactChat: Boolean = false,
    val animationsEnabled: Boolean = true,
    val startupAnimationEnabled: Boolean = true,
    val chatBackdropStyle: ChatBackdropStyle = ChatBackdropStyle.THEME,
    val showModelNames: Boolean = true,
    val showRoutingReason: Boolean = false,
    val routingMode: RoutingMode = RoutingMode.MANUAL,
    val inheritGlobalModel: Boolean = true,
    val defaultModelChoiceId: String = "",
    val lastSelectedModelChoiceId: String = "",
    val voiceInputEnabled: Boolean = true,
    val textToSpeechEnabled: Boolean = true,
    val startupUpdateCheck: Boolean = true,
    /** 聊天历史保留的会话数上限；0 表示不限制。 */
    val historyLimit: Int = 0,
    val taskModeEnabled: Boolean = true,
    val taskAuthorizationPolicy: TaskAuthorizationPolicy = TaskAuthorizationPolicy.CONFIRM_SIDE_EFFECTS,
    val taskMaxSteps: Int = 12,
    val taskMaxRetries: Int = 1,
    val taskStepTimeoutMs: Long = 30_000L,
    val taskTotalTimeoutMs: Long = 300_000L,
    val requireTaskPlanReview: Boolean = true,
    val retainTaskHistory: Boolean = true,
    val longTermMemory: String = ""
) {
    /**
     * 把各项收进允许的范围并截断过长文本；结果再次 normalized() 不变。
     * fontScale 的范围与 GatherLiquidTheme 使用的 0.85–1.25 一致。
     */
    fun normalized(): AppPreferences = copy(
        glassIntensity = glassIntensity.coerceIn(0f, 1f),
        fontScale = fontScale.coerceIn(0.85f, 1.25f),
        localProfileName = localProfileName.take(40),
        localProfileId = localProfileId.take(64),
        defaultModelChoiceId = defaultModelChoiceId.take(256),
        lastSelectedModelChoiceId = lastSelectedModelChoiceId.take(256),
        historyLimit = historyLimit.coerceAtLeast(0),
        taskMaxSteps = taskMaxSteps.coerceIn(1, 50),
        taskMaxRetries = taskMaxRetries.coerceIn(0, 5),
        taskStepTimeoutMs = taskStepTimeoutMs.coerceIn(5_000L, 600_000L),
        taskTotalTimeoutMs = taskTotalTimeoutMs.coerceIn(30_000L, 3_600_000L),
        longTermMemory = longTermMemory.take(5000)
    )

    /** 是否按任务自动选模（而不是使用手动选定的模型）。 */
    fun usesAutomaticModelSelection(): Boolean = routingMode == RoutingMode.AUTOMATIC
}
