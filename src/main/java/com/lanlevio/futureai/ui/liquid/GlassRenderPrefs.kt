package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.Immutable

/** How a glass surface samples what lies behind it; chosen by [GlassRenderPolicy.surfaceMode]. */
enum class GlassRenderMode { TINT, BLUR, REFRACTION }

/**
 * 玻璃渲染偏好：[intensity] scales blur and lens strength (from the glass-intensity setting),
 * [frostedGlass] turns liquid surfaces into frosted ones, [lowPerformance] stops backdrop
 * recording, [reduceMotion] stops or snaps animations.
 */
@Immutable
data class GlassRenderPrefs(
    val intensity: Float,
    val frostedGlass: Boolean = false,
    val lowPerformance: Boolean = false,
    val reduceMotion: Boolean = false,
)
