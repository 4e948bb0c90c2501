package com.lanlevio.futureai.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec

/**
 * Each getter reads LocalLiquidSpec.current on every call, so colors follow the provided spec and
 * are readable only from composable code.
 */
object FuturePalette {
    val Night: Color @Composable get() = LocalLiquidSpec.current.ambientMiddle
    val DeepBlue: Color @Composable get() = LocalLiquidSpec.current.ambientTop
    val Panel: Color @Composable get() = LocalLiquidSpec.current.surfaceTint
    /**
     * Alpha is derived from surfaceTintAlpha, not the tint's own alpha: 0.4 becomes 0.3.
     */
    val PanelSoft: Color @Composable get() = LocalLiquidSpec.current.surfaceTint.copy(alpha = LocalLiquidSpec.current.surfaceTintAlpha * 0.75f)
    val Edge: Color @Composable get() = LocalLiquidSpec.current.surfaceEdge
    val Violet: Color @Composable get() = LocalLiquidSpec.current.accent
    val VioletBright: Color @Composable get() = LocalLiquidSpec.current.accentBright
    val Cyan: Color @Composable get() = LocalLiquidSpec.current.cyan
    val Text: Color @Composable get() = LocalLiquidSpec.current.text
    val Muted: Color @Composable get() = LocalLiquidSpec.current.muted
    val Success: Color @Composable get() = LocalLiquidSpec.current.success
    val Danger: Color @Composable get() = LocalLiquidSpec.current.danger
    val Warning: Color @Composable get() = LocalLiquidSpec.current.warning
    /**
     * Computed from accent, so it follows any accent change.
     */
    val OnAccent: Color @Composable get() = contrastingContentColor(LocalLiquidSpec.current.accent)

    // Lower-case names used by part of the screens; each reads the same spec field as its
    // capitalised twin above. Both getters would compile to the same JVM name,
    // hence the JvmName.
    val text: Color @JvmName("getTextLower") @Composable get() = Text
    val muted: Color @JvmName("getMutedLower") @Composable get() = Muted
    val cyan: Color @JvmName("getCyanLower") @Composable get() = Cyan
    val danger: Color @JvmName("getDangerLower") @Composable get() = Danger
    val violetBright: Color @JvmName("getVioletBrightLower") @Composable get() = VioletBright
    val onAccent: Color @JvmName("getOnAccentLower") @Composable get() = OnAccent
}
