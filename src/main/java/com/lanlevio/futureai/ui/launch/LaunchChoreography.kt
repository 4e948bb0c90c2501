/*
 * Turns the seconds elapsed in the launch animation into 0..1 progress values for each phase,
 * mostly eased with smoothstep. The ring appears from 0.22 s, the sphere forms over 0.95–1.72 s,
 * the tint runs over 1.90–2.55 s and the charge over 3.05–3.25 s. The burst then runs from 3.25 s
 * and ends exactly at `DURATION_SECONDS`.
 */
package com.lanlevio.futureai.ui.launch

import android.graphics.Color as AndroidColor
import kotlin.math.pow

internal object LaunchChoreography {
    const val DURATION_SECONDS = 4.35f
    /**
     * Must stay equal to `DURATION_SECONDS` × 1000.
     */
    const val DURATION_MS = 4350
    const val BURST_START = 3.25f
    const val RING_START_SECONDS = 0.22f

    /**
     * The delay is floored at `RING_START_SECONDS`, and the sphere starts 0.10 s earlier than
     * `ringGather` for the same delay. At 1.0 s with no delay, the input is (1.0 − 0.10 − 0.22) /
     * 1.30 ≈ 0.52.
     */
    fun sphereGather(seconds: Float, delay: Float): Float =
        smooth((seconds - 0.10f - delay.coerceAtLeast(RING_START_SECONDS)) / 1.30f)

    fun ringGather(seconds: Float, delay: Float): Float =
        smooth((seconds - RING_START_SECONDS - delay.coerceAtLeast(RING_START_SECONDS)) / 1.30f)

    fun ringVisibility(seconds: Float): Float =
        smooth((seconds - RING_START_SECONDS) / .20f)

    // Formation completes before the tint starts.
    fun sphereFormation(seconds: Float): Float = smooth((seconds - 0.95f) / .77f)
    fun tint(seconds: Float): Float = smooth((seconds - 1.90f) / .65f)
    fun charge(seconds: Float): Float = smooth((seconds - 3.05f) / .20f)
    fun burst(seconds: Float): Float =
        ((seconds - BURST_START) / 1.10f).coerceIn(0f, 1f)

    fun burstReveal(seconds: Float): Float {
        val t = ((seconds - BURST_START - .03f) / 1.07f).coerceIn(0f, 1f)
        // Eases out: t = 0.5 gives about 0.81, and t = 1 gives exactly 1.
        return 1f - (1f - t).pow(2.4f)
    }

    // Smoothstep of the input clamped to 0..1.
    fun smooth(value: Float): Float {
        val x = value.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    fun blastArgb(lightTheme: Boolean): Int = if (lightTheme) AndroidColor.WHITE else AndroidColor.BLACK
}
