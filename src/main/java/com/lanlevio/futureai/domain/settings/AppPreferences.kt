package com.lanlevio.futureai.domain.settings

/** 界面语言：appText(zh, en) 按它选择中文或英文文案。 */
enum class AppLanguage { CHINESE, ENGLISH }

/** 视觉主题；LiquidSpecs 的 spec() 对每一项给出一套液态玻璃配色。 */
enum class VisualTheme {
    MONOCHROME_BLACK, MONOCHROME_WHITE, LIQUID_INDIGO, OBSIDIAN, GRAPHITE, MIDNIGHT, DEEP_SEA, AURORA, ARCTIC
}

/** 强调色（ARGB）。NEUTRAL 在 spec() 中改用正文颜色，它的取值只是占位。 */
enum class AccentColor(val primaryHex: Long, val brightHex: Long, val secondaryHex: Long) {
    BLUE(0xFF3C82F6, 0xFF6EA8FF, 0xFF7BD9F5),
    NEUTRAL(0xFF8E8E96, 0xFFB4B4BC, 0xFFA4A4AE)
}
