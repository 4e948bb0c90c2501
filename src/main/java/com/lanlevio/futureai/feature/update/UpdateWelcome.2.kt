package com.lanlevio.futureai.feature.update

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Runs the finish callback only once; unless the hand-off is skipped, the hand-off
// animation plays first and the latest callback is read afterwards.
private fun finishOnce(
    skipHandoff: Boolean,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    handoffProgress: Animatable<Float, AnimationVector1D>,
    finishCallback: State<() -> Unit>,
) {
    if (finished.value) return
    // Marked finished before the hand-off starts, so a second call during the 160 ms animation
    // returns early instead of firing the callback twice.
    finished.value = true

    if (skipHandoff) {
        finishCallback.value()
        return
    }

    scope.launch {
        handoffProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 160,
                easing = FastOutSlowInEasing,
            ),
        )
        // The callback is read after the animation, so a lambda replaced in the meantime is the
        // one that runs.
        finishCallback.value()
    }
}

private fun finishOnceAction(
    skipHandoff: Boolean,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    handoffProgress: Animatable<Float, AnimationVector1D>,
    finishCallback: State<() -> Unit>,
): () -> Unit = {
    finishOnce(skipHandoff, scope, finished, handoffProgress, finishCallback)
}

private fun launchSemantics(description: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = description
}

/**
 * Alpha is capped at 0.88 and falls to zero over progress 0.72 to 1 (at 0.86 it is 0.44). Scale
 * grows from 0.9 to 1.08.
 */
private fun brandMarkOuterLayer(
    progress: Animatable<Float, AnimationVector1D>,
    handoffProgress: Animatable<Float, AnimationVector1D>,
): androidx.compose.ui.graphics.GraphicsLayerScope.() -> Unit = {
    val value = progress.value.coerceIn(0f, 1f)
    alpha =
        ((1f - ((value - 0.72f).coerceAtLeast(0f) / 0.28f)).coerceIn(0f, 1f) * 0.88f) *
            (1f - handoffProgress.value.coerceIn(0f, 1f))
    val contentScale = 0.9f + value * 0.18f
    scaleX = contentScale
    scaleY = contentScale
}

/**
 * The arc sweeps over progress 0.08 to 0.51 with smoothstep easing; at 0.295, rawArc and arc are
 * both 0.5, a 180° sweep. From 0.78 to 1, orbitFade drops to 45%.
 */
private fun brandMarkCanvas(
    progress: Animatable<Float, AnimationVector1D>,
    handoffProgress: Animatable<Float, AnimationVector1D>,
    spec: LiquidSpec,
): DrawScope.() -> Unit = {
    val value = progress.value.coerceIn(0f, 1f)
    val center = Offset(size.width * 0.5f, size.height * 0.5f - 18.dp.toPx())
    val radius = 56.dp.toPx()
    val rawArc = ((value - 0.08f) / 0.43f).coerceIn(0f, 1f)
    val arc = rawArc * rawArc * (3f - 2f * rawArc)
    val sceneAlpha = 1f - handoffProgress.value.coerceIn(0f, 1f)
    val orbitFade = (1f - ((value - 0.78f) / 0.22f).coerceIn(0f, 1f) * 0.55f) * sceneAlpha

    drawCircle(
        color = spec.surfaceEdge.copy(alpha = orbitFade * 0.28f),
        radius = radius,
        center = center,
        style = Stroke(width = 1.dp.toPx()),
    )

    if (arc > 0f) {
        val startAngle = -45.0
        val sweepDegrees = 360.0 * arc
        // The dot sits at the arc's leading end. With y growing downward, angles run clockwise
        // from +x, matching drawArc's startAngle.
        val angleRad = Math.toRadians(startAngle + sweepDegrees)
        val dot = Offset(
            x = center.x + radius * cos(angleRad).toFloat(),
            y = center.y + radius * sin(angleRad).toFloat(),
        )
        // Uses the same 0.47 to 0.59 window as brandMarkFadeLayer, so the dot fades out while that
        // layer fades in.
        val dotAlpha = (1f - ((value - 0.47f) / 0.12f).coerceIn(0f, 1f)) * orbitFade
        drawCircle(
            color = spec.accentBright.copy(alpha = dotAlpha),
            radius = 3.dp.toPx(),
            center = dot,
        )
        drawArc(
            color = spec.accentBright.copy(alpha = orbitFade * 0.78f),
            startAngle = startAngle.toFloat(),
            sweepAngle = 360f * arc,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = 2.6f.dp.toPx(), cap = StrokeCap.Round),
        )
    }

    val secondArc = ((value - 0.53f) / 0.31f).coerceIn(0f, 1f)
    if (secondArc > 0f && secondArc < 1f) {
        // The sine makes the spark's alpha zero at both ends of its 0.53 to 0.84 window.
        val sparkAlpha = sin(secondArc * PI).toFloat() * 0.78f * orbitFade
        // Drawn 1.5 dp outside the main ring.
        val sparkRadius = radius + 1.5f.dp.toPx()
        drawArc(
            color = spec.accentBright.copy(alpha = sparkAlpha),
            startAngle = -135f + (secondArc * secondArc * (3f - 2f * secondArc) * 360f),
            sweepAngle = 38f,
            useCenter = false,
            topLeft = Offset(center.x - sparkRadius, center.y - sparkRadius),
            size = Size(
                width = sparkRadius * 2f,
                height = sparkRadius * 2f,
            ),
            style = Stroke(width = 3.2f.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

/**
 * Over progress 0.015 to 0.235, scale eases from 0.84 to 1 with a bump peaking at +0.035; at
 * mid-window, 0.92 + 0.035 = 0.955.
 */
private fun brandMarkPulseLayer(
    progress: Animatable<Float, AnimationVector1D>,
): GraphicsLayerScope.() -> Unit = {
    val value = progress.value.coerceIn(0f, 1f)
    val pulseWindow = ((value - 0.015f) / 0.22f).coerceIn(0f, 1f)
    val pulseScale = 0.84f + 0.16f * pulseWindow * pulseWindow * (3f - 2f * pulseWindow)
    val breathingScale = pulseScale + sin(pulseWindow * PI).toFloat() * 0.035f
    scaleX = breathingScale
    scaleY = breathingScale
}

/**
 * Over progress 0.47 to 0.59, alpha goes from 0 to 1 and scale from 0.52 to 1. The hand-off then
 * fades the layer out.
 */
private fun brandMarkFadeLayer(
    progress: Animatable<Float, AnimationVector1D>,
    handoffProgress: Animatable<Float, AnimationVector1D>,
): GraphicsLayerScope.() -> Unit = {
    val value = progress.value.coerceIn(0f, 1f)
    val alphaProgress = ((value - 0.47f) / 0.12f).coerceIn(0f, 1f)
    alpha = alphaProgress * (1f - handoffProgress.value.coerceIn(0f, 1f))
    val fadeScale = 0.52f + 0.48f * alphaProgress
    scaleX = fadeScale
    scaleY = fadeScale
}
