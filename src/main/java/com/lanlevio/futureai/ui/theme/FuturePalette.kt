package com.lanlevio.futureai.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanlevio.futureai.ui.liquid.localLiquidSpec

/**
 * Each getter reads localLiquidSpec.current on every call, so colors follow the provided spec and
 * are readable only from composable code.
 */
object FuturePalette {
    val Night: Color @Composable get() = localLiquidSpec.current.ambientMiddle
    val DeepBlue: Color @Composable get() = localLiquidSpec.current.ambientTop
    val Panel: Color @Composable get() = localLiquidSpec.current.surfaceTint
    /**
     * Alpha is derived from surfaceTintAlpha, not the tint's own alpha: 0.4 becomes 0.3.
     */
    val PanelSoft: Color @Composable get() = localLiquidSpec.current.surfaceTint.copy(alpha = localLiquidSpec.current.surfaceTintAlpha * 0.75f)
    val Edge: Color @Composable get() = localLiquidSpec.current.surfaceEdge
    val Violet: Color @Composable get() = localLiquidSpec.current.accent
    val VioletBright: Color @Composable get() = localLiquidSpec.current.accentBright
    val Cyan: Color @Composable get() = localLiquidSpec.current.cyan
    val Text: Color @Composable get() = localLiquidSpec.current.text
    val Muted: Color @Composable get() = localLiquidSpec.current.muted
    val Success: Color @Composable get() = localLiquidSpec.current.success
    val Danger: Color @Composable get() = localLiquidSpec.current.danger
    val Warning: Color @Composable get() = localLiquidSpec.current.warning
    /**
     * Computed from accent, so it follows any accent change.
     */
    val OnAccent: Color @Composable get() = contrastingContentColor(localLiquidSpec.current.accent)
}
