package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

import com.lanlevio.futureai.domain.settings.VisualTheme

/** 玻璃材质，按透明度与用途区分；顺序即原型页的切换顺序。 */
enum class GlassMaterial { CLEAR, FROSTED, LIQUID, DARK, ACCENT }

/**
 * One glass material: blur radius, tint, edge line, specular strength and the refraction band.
 * Refraction is drawn only when [refractionBandDp] > 0.
 */
@Immutable
data class LiquidMaterialSpec(
    val blurDp: Float,
    val tint: Color,
    val tintAlpha: Float,
    val edgeHighlight: Color,
    val edgeAlpha: Float,
    val specularAlpha: Float,
    val refractionBandDp: Float,
)

/**
 * 一套液态玻璃主题的全部颜色与材质。The blob colours, at [backdropTextureAlpha], glow over the
 * ambient gradient; the code block colours paint code panels ([codeText] is the text on them).
 */
@Immutable
data class LiquidSpec(
    val theme: VisualTheme,
    val displayName: String,
    val description: String,
    val isLight: Boolean,
    val ambientTop: Color,
    val ambientMiddle: Color,
    val ambientBottom: Color,
    val blobPrimary: Color,
    val blobSecondary: Color,
    val blobTertiary: Color,
    val backdropTextureAlpha: Float,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accentBright: Color,
    val cyan: Color,
    val success: Color,
    val danger: Color,
    val warning: Color,
    val surfaceTint: Color,
    val surfaceTintAlpha: Float,
    val surfaceEdge: Color,
    val codeBlockBackground: Color,
    val codeBlockHeader: Color,
    val codeText: Color,
    val clear: LiquidMaterialSpec,
    val frosted: LiquidMaterialSpec,
    val liquid: LiquidMaterialSpec,
    val dark: LiquidMaterialSpec,
    val accentGlass: LiquidMaterialSpec,
) {
    /** Signal colour for repair entries; the theme's warning tone. */
    val orange: Color get() = warning

    /** Signal colour for notification entries; the theme's accent. */
    val blue: Color get() = accent

    fun material(material: GlassMaterial): LiquidMaterialSpec = when (material) {
        GlassMaterial.CLEAR -> clear
        GlassMaterial.FROSTED -> frosted
        GlassMaterial.LIQUID -> liquid
        GlassMaterial.DARK -> dark
        GlassMaterial.ACCENT -> accentGlass
    }
}
