/*
 * Turns one elapsed time t into 0..1 progress values for each launch phase; most phases are a
 * clamped smoothstep over their own start and length, and welcome moves the ring, formation,
 * color, lift and wordmark windows later.
 */
package com.lanlevio.futureai.ui.launch

import kotlin.math.pow

internal object LaunchImpactTiming {
    /**
     * Clamps first, so times before or after a window hold 0 or 1; smooth(0.5) = 0.25 × 2 = 0.5.
     */
    fun smooth(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        return c * c * (3f - 2f * c)
    }

    /**
     * With ring, no welcome and delay 0.1, the midpoint is t = 0.3 + 0.1 + 0.66 = 1.06.
     */
    fun gather(t: Float, ring: Boolean, delay: Float, welcome: Boolean = false): Float {
        val start = if (ring) ringStart(welcome) else 0.02f
        return smooth((t - start - delay) / 1.32f)
    }

    fun formation(t: Float, welcome: Boolean = false): Float =
        smooth((t - if (welcome) 0.84f else 0.78f) / if (welcome) 0.94f else 0.95f)

    fun color(t: Float, welcome: Boolean = false): Float =
        smooth((t - if (welcome) 2.1f else 0.42f) / if (welcome) 0.62f else 0.72f)

    fun lift(t: Float, welcome: Boolean = false): Float =
        smooth((t - if (welcome) 2.9f else 2.12f) / if (welcome) 0.6f else 0.7f)

    fun wordmark(t: Float, welcome: Boolean = false): Float =
        smooth((t - if (welcome) 3.5f else 2.82f) / if (welcome) 0.44f else 0.58f)

    fun pressure(t: Float): Float = smooth((t - 3.7f) / 0.25f)
    /**
     * Linear, not eased, across the 1.15 span from BURST to END.
     */
    fun burst(t: Float): Float = ((t - BURST) / (END - BURST)).coerceIn(0f, 1f)
    /**
     * Ease-out over burst 0.32..0.96; burst 0.64 gives 1 − 0.5^2.2 ≈ 0.78.
     */
    fun reveal(t: Float): Float = 1f - (1f - ((burst(t) - 0.32f) / 0.64f).coerceIn(0f, 1f)).pow(2.2f)

    fun ringStart(welcome: Boolean): Float = if (welcome) 1.78f else RING_START
    const val RING_START = 0.3f
    const val BURST = 3.95f
    const val END = 5.1f
}
