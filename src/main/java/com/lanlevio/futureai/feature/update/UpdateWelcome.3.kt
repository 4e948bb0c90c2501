package com.lanlevio.futureai.feature.update

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private fun DrawScope.drawWelcomePath(color: Color) {
    // Points use a 24-unit grid fitted to the shorter side, so a 48px box gives scale 2 and a
    // 5.2px stroke.
    val scale = size.minDimension / 24f
    fun point(x: Float, y: Float) = Offset(x * scale, y * scale)
    val stroke = 2.6f * scale
    drawLine(color, point(5f, 12.5f), point(10f, 17f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, point(10f, 17f), point(19f, 7f), strokeWidth = stroke, cap = StrokeCap.Round)
}

private fun Modifier.welcomeHeroRise(progress: Animatable<Float, AnimationVector1D>): Modifier = graphicsLayer {
    val p = progress.value
    // Rises over progress 0.6–0.84: at 0.6 or below it sits 10dp low, at 0.72 it is 5dp low, and
    // from 0.84 it rests in place.
    translationY = (1f - ((p - 0.6f) / 0.24f).coerceIn(0f, 1f)) * 10.dp.toPx()
}

private fun Modifier.welcomeFadeIn(fadeIn: Float): Modifier = graphicsLayer {
    alpha = fadeIn
}

private fun Modifier.welcomeFadeOut(progress: Animatable<Float, AnimationVector1D>, fadeIn: Float): Modifier = graphicsLayer {
    // Clamping keeps alpha within 0..1 if progress overshoots.
    alpha = fadeIn * (1f - progress.value.coerceIn(0f, 1f))
}

private fun Modifier.welcomeInverseProgress(progress: Animatable<Float, AnimationVector1D>): Modifier = graphicsLayer {
    alpha = 1f - progress.value.coerceIn(0f, 1f)
}

private fun Modifier.welcomeDescription(description: String): Modifier = semantics {
    contentDescription = description
}
