/*
 * Provides the link page's glass-styled building blocks: a full-screen scene, a button, and a
 * rounded panel with a border. The scene fills its background with the ambientMiddle colour of the
 * current LocalLiquidSpec and passes the caller's reduced-motion flag to everything inside it.
 * Descendants read that flag through LocalLinkReducedMotion, so they see the caller's setting only
 * when composed inside LinkGlassScene; outside it they get false.
 */
package com.lanlevio.futureai.feature.link

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape

/**
 * This is a static local, so a new value recomposes the whole subtree it is provided to, not just
 * the readers. That suits a flag that rarely changes. The default of false means full motion.
 */
val LocalLinkReducedMotion = staticCompositionLocalOf { false }

@Composable
fun LinkGlassScene(
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val spec = LocalLiquidSpec.current
    CompositionLocalProvider(LocalLinkReducedMotion provides reducedMotion) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(spec.ambientMiddle),
            content = content,
        )
    }
}

@Composable
fun LiquidButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = ContinuousCornerShape(12.dp),
    content: @Composable RowScope.() -> Unit
) {
    // Forwards every argument unchanged; the only thing it adds over GatherButton is a default
    // shape of 12 dp continuous corners.
    GatherButton(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        content = content
    )
}

/** The link page's colours: row text, secondary text, and the fill and edge of its surfaces. */
class LinkColors(
    val text: Color,
    val muted: Color,
    val surface: Color,
    val edge: Color,
)

/**
 * A rounded panel of the link page (status card, list rows); content is laid out in a column.
 */
@Composable
fun LinkSurface(
    colors: LinkColors,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    /**
     * The same shape is passed to both background and border, so the 1 dp edge follows the fill's
     * corners. Padding comes after both in the modifier chain, so it insets the content and not
     * the painted surface.
     */
    val shape = ContinuousCornerShape(16.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(1.dp, colors.edge, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}
