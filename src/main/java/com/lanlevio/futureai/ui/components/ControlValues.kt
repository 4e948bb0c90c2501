package com.lanlevio.futureai.ui.components

import androidx.compose.runtime.State

/**
 * Project a drag fraction onto a slider's discrete positions, preserving the exact
 * minimum/maximum and step snapping.
 */
internal fun sliderValueAtFraction(
    fraction: Float,
    range: ClosedRange<Float>,
    steps: Int,
): Float {
    val rawRange = range.endInclusive - range.start
    // An inverted/degenerate range or a non-finite measurement cannot be
    // meaningfully snapped; fall back to the start of the range.
    if (rawRange <= 0f || !rawRange.isFinite() || !fraction.isFinite()) {
        return range.start
    }
    val clamped = fraction.coerceIn(0f, 1f)
    val discreteFraction = if (steps > 0) {
        // Both ends plus the interior steps give steps + 2 stops, and Long avoids overflow. For
        // example, steps 3 and fraction 0.6 give round(2.4) / 4 = 0.5.
        val positions = steps + 2L
        val denominator = (positions - 1L).toFloat()
        kotlin.math.round(clamped * denominator) / denominator
    } else {
        clamped
    }
    // The clamp absorbs float rounding past either end.
    return (range.start + rawRange * discreteFraction).coerceIn(range)
}

/**
 * Sets the slider to the value under pointer [x] on a track [width] px wide whose thumb centre
 * travels [thumbInset] px in from each end; mirrored in RTL.
 */
internal fun updateSliderAt(
    thumbInset: Float,
    rtl: Boolean,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: State<(Float) -> Unit>,
    x: Float,
    width: Int,
) {
    val travel = width - 2f * thumbInset
    // A track no wider than the thumb has no travel; the value stays at the start.
    val fraction = if (travel > 0f) (x - thumbInset) / travel else 0f
    onValueChange.value(sliderValueAtFraction(if (rtl) 1f - fraction else fraction, valueRange, steps))
}
