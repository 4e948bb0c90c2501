/*
 * Holds navigation durations and scales one to the time left when a transition is interrupted.
 */
package com.lanlevio.futureai.ui.liquid

import kotlin.math.roundToInt

object LinearNavigationMotion {
    const val PAGE_MILLIS: Int = 260
    const val PANEL_MILLIS: Int = 240
    const val MENU_MILLIS: Int = 190

    fun remainingMillis(duration: Int, fraction: Float, completing: Boolean): Int {
        // Non-finite fractions count as no progress.
        val progress = fraction.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        val relevantFraction = if (completing) 1f - progress else progress
        // E.g. 260 ms at fraction 0.25 while completing gives 195; never below 1 ms.
        return (duration * relevantFraction).roundToInt().coerceAtLeast(1)
    }
}
