package com.lanlevio.futureai.ui.liquid

import android.graphics.Shader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.LayoutDirection

/**
 * Keeps the last distance field built for one surface, so redraws at the same shape, size and band
 * reuse it instead of running [glassDistanceField] again.
 */
internal class GlassDistanceFieldCache {
    private data class Key(
        val shape: Shape,
        val layoutDirection: LayoutDirection,
        val width: Int,
        val height: Int,
        val scale: Float,
        val padding: Int,
        val band: Float,
    )

    private var key: Key? = null
    private var shader: Shader? = null

    /** The path follows from shape, direction and size, so it is not part of the key. */
    fun obtain(
        shape: Shape,
        layoutDirection: LayoutDirection,
        path: Path,
        width: Int,
        height: Int,
        scale: Float,
        padding: Int,
        band: Float,
    ): Shader {
        val wanted = Key(shape, layoutDirection, width, height, scale, padding, band)
        val cached = shader
        if (cached != null && key == wanted) return cached
        return glassDistanceField(path, width, height, scale, padding, band).also {
            key = wanted
            shader = it
        }
    }
}
