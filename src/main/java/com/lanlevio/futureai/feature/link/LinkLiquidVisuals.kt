package com.lanlevio.futureai.feature.link

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape

/**
 * Reads false outside LinkGlassScene. Static local: changing it recomposes the whole provided
 * subtree, which suits a rarely changing flag.
 */
val LocalLinkReducedMotion = staticCompositionLocalOf { false }

@Composable
fun LinkGlassScene(
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val spec = LocalLiquidSpec.current
    // Descendants read reduced motion from this local instead of threading a parameter through
    // every composable.
    CompositionLocalProvider(LocalLinkReducedMotion provides reducedMotion) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(spec.ambientMiddle),
            content = content,
        )
    }
}

/**
 * Link screens use this wrapper; default shape gives 12.dp continuous corners.
 */
@Composable
fun LiquidButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = ContinuousCornerShape(12.dp),
    content: @Composable RowScope.() -> Unit
) {
    GatherButton(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        content = content
    )
}
