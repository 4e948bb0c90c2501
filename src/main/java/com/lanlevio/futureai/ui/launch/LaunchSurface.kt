/*
 * Renders a size × size shaded disc as row-major packed ARGB ints. Each pixel centre maps to
 * −1..1; pixels outside the unit circle stay 0, fully transparent. Inside, a hemisphere height z
 * drives several additive colour layers. Their RGB sums are clamped to 0..255, and alpha changes
 * only near the rim.
 */
package com.lanlevio.futureai.ui.launch

import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object LaunchSurface {
    fun pixels(size: Int): IntArray {
        // One 8-bit channel of an ARGB color, as a float.
        fun Int.componentValue(shift: Int): Float = (this ushr shift and 0xff).toFloat()

        // index % size is the column and index / size the row; entries skipped by continue keep 0.
        val values = IntArray(size * size)
        for (index in values.indices) {
            // Pixel centres, so with size 2 the two columns sit at −0.5 and 0.5.
            val px = (index % size + 0.5f) / size * 2f - 1f
            val py = (index / size + 0.5f) / size * 2f - 1f
            val radial = hypot(px.toDouble(), py.toDouble()).toFloat()
            if (radial > 1f) continue
            // Hemisphere height: 1 at the centre, 0 on the circle; the clamp guards against a
            // slightly negative value from rounding.
            val z = sqrt((1f - radial * radial).coerceAtLeast(0f))
            // Scale falls from 1 at the centre to 0.62 at the rim, so x and y grow toward the edge
            // and the bands below bend as on a curved surface.
            val scale = 0.62f + 0.38f * z
            val x = px / scale
            val y = py / scale
            // Skewed diagonal coordinate: strand is nonzero only for chroma between −0.38 and
            // 0.39, and core is a narrow Gaussian peaking at −0.10.
            val chroma = y + 0.63f * x + 0.22f * sin(2.3f * x) - 0.08f
            val strand = LaunchChoreography.smooth((chroma + 0.38f) / 0.29f) * (1f - LaunchChoreography.smooth((chroma - 0.12f) / 0.27f))
            val core = exp(-(((chroma + 0.10f) / 0.035f).pow(2)))
            val violet = LaunchDynamics.mix(LaunchIconColors.DEEP_BLUE, LaunchIconColors.VIOLET, (0.45f - 0.35f * px + 0.25f * py).coerceIn(0f, 1f))
            val orchid = LaunchDynamics.mix(LaunchIconColors.BLUE, LaunchIconColors.VIOLET, (0.50f + 0.40f * x).coerceIn(0f, 1f))
            val teal = LaunchDynamics.mix(LaunchIconColors.ICE, LaunchIconColors.PINK, (0.30f - 0.70f * px).coerceIn(0f, 1f))
            // Gaussian across a tilted line, so only a thin curved band gets depth; depthLobe
            // further weights it toward py ≈ −0.42.
            val depth = (0.72f * px + 0.69f * py + 0.53f + px * px * 0.21f).let { exp(-(it / 0.085f).pow(2)) }
            val depthLobe = (0.42f + py).let { exp(-(it / 0.48f).pow(2)) } * depth
            // Exponent 90 leaves a small highlight only where the clamped dot value is close to 1.
            val lightningLift = ((-0.55f * px - 0.65f * py + 0.72f * z) / 1.115f).coerceIn(0f, 1f).pow(90f)
            val specular = (1f - z).pow(4f)
            val glass = LaunchDynamics.mix(LaunchIconColors.VIOLET, LaunchIconColors.ICE, (0.50f + 0.45f * px - 0.20f * py).coerceIn(0f, 1f))
            val crest = ((z - 0.25f) / 0.12f).let { exp(-it.pow(2)) } * LaunchChoreography.smooth((py + 0.3f) / 1.1f)
            val signature = LaunchDynamics.mix(LaunchIconColors.PINK, LaunchIconColors.ICE, (0.50f + 0.70f * px).coerceIn(0f, 1f))
            // Red channel; green and blue repeat the same seven-term sum at shifts 8 and 0. The
            // clamp absorbs sums above 255.
            val tr = (
                violet.componentValue(16) * (0.20f + 0.08f * z) + orchid.componentValue(16) * strand * (0.33f + 0.38f * z) +
                teal.componentValue(16) * core * (0.18f + 0.28f * z) + (LaunchIconColors.ICE.componentValue(16) * 0.4f + 150f) * depthLobe * 0.7f +
                235f * lightningLift * 0.34f + glass.componentValue(16) * specular * 0.88f + signature.componentValue(16) * crest * 0.28f
                ).toInt().coerceIn(0, 255)
            val tg = (
                violet.componentValue(8) * (0.20f + 0.08f * z) + orchid.componentValue(8) * strand * (0.33f + 0.38f * z) +
                teal.componentValue(8) * core * (0.18f + 0.28f * z) + (LaunchIconColors.ICE.componentValue(8) * 0.4f + 150f) * depthLobe * 0.7f +
                235f * lightningLift * 0.34f + glass.componentValue(8) * specular * 0.88f + signature.componentValue(8) * crest * 0.28f
                ).toInt().coerceIn(0, 255)
            val tb = (
                violet.componentValue(0) * (0.20f + 0.08f * z) + orchid.componentValue(0) * strand * (0.33f + 0.38f * z) +
                teal.componentValue(0) * core * (0.18f + 0.28f * z) + (LaunchIconColors.ICE.componentValue(0) * 0.4f + 150f) * depthLobe * 0.7f +
                235f * lightningLift * 0.34f + glass.componentValue(0) * specular * 0.88f + signature.componentValue(0) * crest * 0.28f
                ).toInt().coerceIn(0, 255)
            // Alpha depends only on radial, through LaunchChoreography.smooth across the outer
            // 0.008 of the radius.
            val alpha = ((1f - LaunchChoreography.smooth((radial - 0.992f) / 0.008f)) * 255f).toInt()
            // Each channel was clamped to 0..255, so none spills into its neighbour's byte.
            values[index] = (alpha shl 24) or (tr shl 16) or (tg shl 8) or tb
        }
        return values
    }
}
