package com.lanlevio.futureai.feature.update

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

// Fades an item in and slides it up by 8dp as progress goes from 0 to 1.
internal fun Modifier.updateWelcomeItem(
    progress: Animatable<Float, *>
): Modifier = graphicsLayer {
    // Clamped so a progress value outside 0..1, such as a spring overshoot, cannot push alpha past
    // 1 or lift the item above its resting place. At 0.5 the item is half opaque and sits 4dp low.
    val fraction = progress.value.coerceIn(0f, 1f)
    alpha = fraction
    translationY = (1f - fraction) * 8.dp.toPx()
}

@Composable
private fun UpdateContinueButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    // Either preference turns the press animation into an instant snap.
    val reduceMotion = LocalGlassPrefs.current.reduceMotion || LocalGlassPrefs.current.lowPerformance
    // One source feeds both the clickable and the pressed state. With indication set to null, the
    // scale below is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrinks to 97.5% only while pressed and enabled, so a disabled button stays at full size.
    val pressScale by animateFloatAsState(
        targetValue = if (enabled && pressed) 0.975f else 1f,
        animationSpec = if (reduceMotion) snap() else spring(dampingRatio = 0.64f, stiffness = 760f),
        label = "update-continue-press",
    )
    val shape = ContinuousCornerShape(19.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = modifier
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
                // Disabled buttons lose the 5dp shadow.
                shadowElevation = if (enabled) 5.dp.toPx() else 0f
                this.shape = shape
                // The layer is left unclipped so the shadow can draw outside the shape. The clip
                // that follows still clips the background and border.
                clip = false
            }
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        spec.accent,
                        spec.accentBright,
                    ),
                ),
            )
            .border(0.8.dp, FuturePalette.onAccent.copy(alpha = 0.18f), shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .height(56.dp)
            .padding(horizontal = 20.dp),
    ) {
        Text(
            text = appText("开始使用", "Continue"),
            color = FuturePalette.onAccent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.width(8.dp))
        FutureGlyph(name = "chevron_right", tint = FuturePalette.onAccent, size = 16.dp)
    }
}
