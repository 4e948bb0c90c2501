/*
 * Decides whether glass content gets recorded (API 31+ and not low-performance) and, from that,
 * the source and sizes, picks TINT, REFRACTION or BLUR.
 */
package com.lanlevio.futureai.ui.liquid

object GlassRenderPolicy {
    fun recordsSource(sdkInt: Int, prefs: GlassRenderPrefs): Boolean =
        sdkInt >= 31 && !prefs.lowPerformance

    fun surfaceMode(
        sdkInt: Int,
        prefs: GlassRenderPrefs,
        hasSource: Boolean,
        blurDp: Float,
        refractionBandDp: Float,
    ): GlassRenderMode = when {
        !hasSource || !recordsSource(sdkInt, prefs) || blurDp <= 0f -> GlassRenderMode.TINT
        // Refraction additionally needs API 33 and a positive band.
        sdkInt >= 33 && refractionBandDp > 0f -> GlassRenderMode.REFRACTION
        else -> GlassRenderMode.BLUR
    }
}
