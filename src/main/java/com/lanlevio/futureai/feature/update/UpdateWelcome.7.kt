package com.lanlevio.futureai.feature.update

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph

// Fades and slides one note in, staggered by its index along the shared progress.
@Composable
private fun UpdateWelcomeItem(
    progress: Animatable<Float, *>,
    index: Int,
    itemCount: Int,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Item 3 starts at progress 0.156; from index 12 every start is capped at 0.58, so
                // long lists don't wait too long.
                val start = (index * 0.052f).coerceAtMost(0.58f)
                // Five items give 4 × 0.011 + 0.35 = 0.394; the 0.35 floor keeps this from being
                // zero, even with no items.
                val duration = ((itemCount - 1).coerceAtLeast(0) * 0.011f + 0.35f).coerceAtMost(0.52f)
                val localProgress = ((progress.value - start) / duration).coerceIn(0.0f, 1.0f)
                // Smoothstep easing.
                val eased = localProgress * localProgress * (3.0f - localProgress * 2.0f)
                alpha = eased
                // Slides up from 11dp below its resting place as eased goes from 0 to 1.
                translationY = (1.0f - eased) * 11.0f.dp.toPx()
            }
    ) {
        content()
    }
}

@Composable
private fun UpdateBrandMark(
    modifier: Modifier,
    size: Dp
) {
    val spec = LocalLiquidSpec.current
    // A 48dp mark gets a radius of about 15.4dp.
    val cornerRadius = size * 0.32f
    Box(
        modifier = modifier
            .size(size)
            .clip(ContinuousCornerShape(cornerRadius))
            .background(spec.surfaceTint.copy(alpha = if (spec.isLight) 0.72f else 0.48f))
            .border(0.9f.dp, spec.surfaceEdge.copy(alpha = 0.72f), ContinuousCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center
    ) {
        FutureGlyph(
            "spark",
            tint = spec.accentBright,
            size = size * 0.48f,
            contentDescription = null
        )
    }
}
