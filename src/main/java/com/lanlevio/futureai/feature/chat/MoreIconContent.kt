/*
 * Draws the "more" glyph at 18 dp, tinted with the muted color of the LiquidSpec supplied at
 * construction.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.theme.FutureGlyph

internal class MoreIconContent(
    private val spec: LiquidSpec,
) {
    @Composable
    operator fun invoke() {
        FutureGlyph(
            "more",
            tint = spec.muted,
            size = 18.dp,
        )
    }
}
