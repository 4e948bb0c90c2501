/*
 * GatherPageHeader builds a floating glass header row and reports its measured height, converted
 * from pixels to dp, to two callbacks. Pages use that height to pad their content below the
 * header. The modifier order matters: size is measured before the outer padding, so the reported
 * height includes the outer margin around the glass. The rest of the row lays out a fixed-size
 * back button, a weighted title column and trailing actions.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.ui.liquid.GlassMaterial
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.glassSurface
import com.lanlevio.futureai.ui.theme.CozrexCorners
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText

/**
 * 页面顶部的悬浮标题栏：返回按钮、标题与副标题，末尾放 [actions]。
 * Its measured height goes to both [onHeight] and [onHeightChanged] (pages use one or the other),
 * so the page can pad its content below the header.
 */
@Composable
internal fun GatherPageHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onHeight: (Dp) -> Unit = {},
    onHeightChanged: (Dp) -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    val spec = LocalLiquidSpec.current
    val density = LocalDensity.current
    // The onSizeChanged lambda below is created once. Wrapping the callbacks with
    // rememberUpdatedState lets it always call the latest ones a recomposition passed in.
    val reportHeight by rememberUpdatedState(onHeight)
    val reportHeightChanged by rememberUpdatedState(onHeightChanged)
    // The outer padding (12 by 8 dp) is a margin outside the glass, and the inner padding (6 by 8
    // dp) is space inside it. Press scaling and content dragging are switched off for the surface.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged {
                // The conversion uses the current density; for example, 240 px at density 3
                // reports 80 dp. Both callbacks receive the same value on the first layout and on
                // every later size change.
                val height = with(density) { it.height.toDp() }
                reportHeight(height)
                reportHeightChanged(height)
            }
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .glassSurface(
                material = GlassMaterial.FROSTED,
                shape = CozrexCorners.Floating,
                scaleOnPress = false,
                dragContentOnMove = false,
            )
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button is given a 44 dp touch area around a 20 dp glyph. Its description is
        // picked by appText from the Chinese and English strings.
        GatherIconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
            FutureGlyph("back", tint = spec.text, size = 20.dp, description = appText("返回", "Back"))
        }
        Spacer(Modifier.width(4.dp))
        // weight(1f) gives the column whatever width remains after the button and the actions.
        // Long titles therefore ellipsize on one line instead of pushing the actions off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(title, color = spec.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle adds no text, which makes the header shorter and changes the
            // height reported above.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = spec.muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The actions sit in their own vertically centred row at the end. The default empty lambda
        // adds nothing.
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}
