/*
 * Provides three private building blocks for an update welcome screen: a graphics-layer extension
 * that fades content in from an animation's progress, a bullet note row, and a card with a
 * labelled switch. Every color comes from the LiquidSpec the caller passes in. None of the helpers
 * keeps state, so the switch's shown value comes only from the caller's checked argument, and
 * changes go back through onCheckedChange.
 */
package com.lanlevio.futureai.feature.update

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.ui.components.GatherSwitch
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText

// Fades the layer in with the animated progress, clamped to the valid alpha range.
private fun GraphicsLayerScope.updateWelcomeProgressLayer(progress: Animatable<Float, *>) {
    // Clamping covers animations that run past their ends, so an overshoot to 1.08 gives alpha 1
    // and a dip to -0.05 gives alpha 0.
    alpha = progress.value.coerceIn(0f, 1f)
}

// A bullet row: an accent dot aligned to the first text line, followed by the note text.
@Composable
private fun updateWelcomeLabel(spec: LiquidSpec, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.Top
    ) {
        // With a 21sp line height, the 7dp top offset puts the 7dp dot's center near 10.5dp, the
        // middle of the first text line at default font scale.
        Box(Modifier.padding(top = 7.dp).size(7.dp).clip(CircleShape).background(spec.accentBright))
        // The weight gives the text the width left after the dot and spacing, so long notes wrap
        // instead of overflowing the row.
        Text(text, modifier = Modifier.weight(1f), color = spec.text, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/**
 * A rounded card with a title and caption on the left and a switch on the right. A null
 * checked shows the switch off.
 */
@Composable
private fun updateWelcomeOptimizeRow(spec: LiquidSpec, checked: Boolean?, onCheckedChange: (Boolean) -> Unit) {
    // The clip and the border use the same shape, so the tint and the edge both follow the rounded
    // corners; the tint is 0.60 opaque on light themes and 0.38 on dark ones.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ContinuousCornerShape(18.dp))
            .background(spec.surfaceTint.copy(alpha = if (spec.isLight) 0.60f else 0.38f))
            .border(0.8.dp, spec.surfaceEdge.copy(alpha = 0.50f), ContinuousCornerShape(18.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighting the labels lets long captions wrap while the spacer and switch keep their
        // width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(appText("优化当前对话的上下文", "Optimize this chat's context"), color = spec.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(
                appText("更早压缩较早消息，原始聊天会保留。", "Compress older context earlier; the original chat remains saved."),
                color = spec.muted,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
        Spacer(Modifier.width(8.dp))
        // A null checked value is passed to the switch as false.
        GatherSwitch(checked ?: false, onCheckedChange)
    }
}
