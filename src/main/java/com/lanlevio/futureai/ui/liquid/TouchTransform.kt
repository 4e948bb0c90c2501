package com.lanlevio.futureai.ui.liquid

import androidx.compose.ui.geometry.Offset
import kotlin.math.min

/**
 * Press scale increment for a touched surface of [width] × [height] px: about 6 dp across its
 * shorter side, capped at 4 %, so small controls grow visibly and wide panels only slightly.
 */
internal fun touchExpansion(width: Float, height: Float, density: Float): Float {
    val shorter = min(width, height)
    if (shorter <= 0f) return 0f
    return (6f * density / shorter).coerceAtMost(0.04f)
}

/**
 * Maps a [pointer] position taken outside a layer that is scaled by [scale] about [center] and
 * then moved by [translation] into the layer's own drawing coordinates.
 */
internal fun touchPositionInsideTransform(
    pointer: Offset,
    center: Offset,
    translation: Offset,
    scale: Float,
): Offset = center + (pointer - translation - center) / (if (scale != 0f) scale else 1f)
