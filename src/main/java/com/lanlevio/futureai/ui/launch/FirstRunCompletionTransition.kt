/*
 * Plays a first-run completion animation: a badge and greeting spring into view, hold, then the
 * whole screen fades out while the caller is told how far its own interface should be revealed.
 * Two Animatables drive it all, and the graphics layers read their state inside the layer lambdas,
 * so progress is applied at the layer stage. One effect sequences entrance, pause and reveal, then
 * calls the finish callback; a second streams reveal values to the progress callback. With reduced
 * motion the entrance jumps straight to full and only a short fade remains.
 */
package com.lanlevio.futureai.ui.launch

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText
import kotlinx.coroutines.delay

@Composable
fun FirstRunCompletionTransition(
    reducedMotion: Boolean,
    onInterfaceRevealProgress: (Float) -> Unit,
    onFinished: () -> Unit
) {
    val spec = LocalLiquidSpec.current
    val entrance = remember { Animatable(0f) }
    val reveal = remember { Animatable(0f) }
    val entranceState = entrance.asState()
    val revealState = reveal.asState()
    // Both callbacks are wrapped so the long-running effects always call the latest lambdas
    // without restarting when the caller passes new ones.
    val reportProgress by rememberUpdatedState(onInterfaceRevealProgress)
    val finish by rememberUpdatedState(onFinished)

    // Keyed on reducedMotion, so toggling it cancels this sequence and starts the other branch
    // from the current animatable values.
    LaunchedEffect(reducedMotion) {
        if (reducedMotion) {
            entrance.snapTo(1f)
            delay(560)
            reveal.animateTo(1f, tween(220))
        } else {
            entrance.animateTo(
                1f,
                spring(dampingRatio = 0.88f, stiffness = 360f)
            )
            // The pause starts only after the spring has settled, because animateTo suspends until
            // then.
            delay(850)
            reveal.animateTo(1f, tween(820, easing = CubicBezierEasing(0.22f, 0.72f, 0.18f, 1f)))
        }
        // Reports exactly 1 before finishing, whatever the collector below has delivered so far.
        reportProgress(1f)
        finish()
    }

    LaunchedEffect(revealState) {
        // snapshotFlow emits only on changed values and can skip frames, so the caller sees a
        // sampled, not a frame-exact, sequence.
        snapshotFlow { revealState.value }.collect { value ->
            reportProgress(value)
        }
    }

    // Swallow back presses while the transition is running
    BackHandler {}

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // The screen stays fully opaque until reveal passes 0.18; at reveal 0.59 the
                // mapped value is smooth(0.5) = 0.5, so alpha is 0.5.
                alpha = 1f - firstRunInterfaceReveal(revealState.value)
            }
            .background(spec.ambientMiddle),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.graphicsLayer {
                val entranceProgress = entranceState.value
                val revealProgress = revealState.value
                // Fades in with the entrance, then fades out early in the reveal
                alpha = (1f - smooth((revealProgress / 0.78f).coerceIn(0f, 1f))) * entranceProgress
                // Grows from 0.92 to 1.0 with the entrance, then shrinks to 0.955 at full reveal.
                val scale = 0.08f * entranceProgress + 0.92f - 0.045f * revealProgress
                scaleX = scale
                scaleY = scale
                // Starts 20 dp below centre and drifts up to 48 dp above it by the end of the
                // reveal.
                translationY = (1f - entranceProgress) * 20.dp.toPx() - revealProgress * 48.dp.toPx()
            },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .clip(ContinuousCornerShape(20.dp))
                    .background(spec.surfaceTint, ContinuousCornerShape(20.dp))
                    .border(
                        0.8.dp,
                        spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.86f else 0.52f),
                        ContinuousCornerShape(20.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                FutureGlyph("spark", tint = spec.accentBright, size = 27.dp)
            }
            Spacer(Modifier.height(22.dp))
            Text(
                appText("你好", "Hello"),
                color = FuturePalette.text,
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1.2).sp,
                lineHeight = 50.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(
                appText("很高兴见到你。", "It’s good to see you."),
                color = FuturePalette.muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 22.sp
            )
        }
    }
}

/** Maps the overall reveal progress to the interface reveal, starting after the first 18%. */
fun firstRunInterfaceReveal(progress: Float): Float {
    // Input is clamped first; 0.18 maps to 0 and 1 maps to 1, for example 0.59 gives (0.41 / 0.82)
    // = 0.5 before easing.
    return smooth(((progress.coerceIn(0f, 1f) - 0.18f) / 0.82f).coerceIn(0f, 1f))
}

// Smoothstep curve
private fun smooth(value: Float): Float {
    // Expects input in 0..1 and has zero slope at both ends; 0.25 gives 0.0625 × 2.5 = 0.15625.
    return value * value * (3f - value * 2f)
}
