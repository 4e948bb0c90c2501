package com.lanlevio.futureai.ui.liquid

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.annotation.RequiresApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Holds a compiled lens [shader] and turns it into a render effect per frame. The [optical] variant
 * also reads the panel origin, the pointer, the press depth and the distance field.
 */
@RequiresApi(33)
internal class RefractionShaderHolder(
    private val shader: RuntimeShader,
    private val optical: Boolean,
) {
    fun effect(
        size: Size,
        band: Float,
        strength: Float,
        pointer: Offset,
        pressure: Float,
        padding: Int,
        distance: Shader?,
    ): RenderEffect {
        shader.setFloatUniform("uSize", size.width, size.height)
        shader.setFloatUniform("uBand", band)
        shader.setFloatUniform("uStrength", strength)
        if (optical) {
            // The sampled layer is padded on every side, so the panel starts at (padding, padding).
            shader.setFloatUniform("uOrigin", padding.toFloat(), padding.toFloat())
            shader.setFloatUniform("uPointer", pointer.x, pointer.y)
            shader.setFloatUniform("uPressure", pressure)
            requireNotNull(distance) { "The optical lens needs a distance field" }
            shader.setInputShader("uDistance", distance)
        }
        return RenderEffect.createRuntimeShaderEffect(shader, "uContent")
    }
}
