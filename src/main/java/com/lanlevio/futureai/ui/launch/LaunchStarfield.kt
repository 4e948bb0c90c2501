/*
 * Plays a full-screen launch animation driven by one Animatable timeline that runs from 0 to 4.35
 * scene units. A particle scene is built off the main thread, and the timeline runs only once that
 * scene exists, firing onReveal at 3.27 and onFinished at 4.35. Each frame the Canvas reads the
 * timeline value to paint the background, a white burst of radial wakes, and then the scene.
 * Reduced motion skips the scene and fades the layer out over 180 ms while calling both callbacks.
 */
package com.lanlevio.futureai.ui.launch

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.hypot

@Composable
fun LaunchStarfield(
    reducedMotion: Boolean,
    lowPerformance: Boolean,
    lightTheme: Boolean,
    onReveal: () -> Unit,
    onFinished: () -> Unit,
    enhanced: Boolean = true,
    welcome: Boolean = false
) {
    val resources = LocalContext.current.resources
    // With reduced motion the value stays null and no scene is built; a change to any key builds a
    // new scene.
    val scene by produceState<LaunchParticleScene?>(null, lowPerformance, reducedMotion, enhanced, welcome) {
        if (!reducedMotion) {
            value = withContext(Dispatchers.Default) {
                LaunchParticleScene.create(resources, lowPerformance, enhanced, welcome)
            }
        }
    }
    val timeline = remember { Animatable(0f) }
    // Lets the long-running effect and the tap handler call the newest callbacks without
    // restarting the effect.
    val latestReveal by rememberUpdatedState(onReveal)
    val latestFinish by rememberUpdatedState(onFinished)
    val totalMs = if (welcome) 5200 else if (enhanced) 4300 else 3300
    // The timeline runs in scene units: reveal at 3.27, handoff at 4.35.
    val revealMs = (totalMs * 3.27f / 4.35f).toInt()

    // The first run sees a null scene and returns early; the effect restarts when the scene
    // arrives because scene is a key.
    LaunchedEffect(scene, reducedMotion) {
        if (reducedMotion) {
            latestReveal()
            // The 180 ms run to 4.35 drives the alpha on the graphics layer from 1 down to 0.
            timeline.animateTo(4.35f, tween(180))
            latestFinish()
            return@LaunchedEffect
        }
        if (scene == null) return@LaunchedEffect
        timeline.animateTo(3.27f, tween(revealMs, easing = LinearEasing))
        latestReveal()
        timeline.animateTo(4.35f, tween(totalMs - revealMs, easing = LinearEasing))
        latestFinish()
    }
    // The empty body consumes back presses while the animation is showing.
    BackHandler {}

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                transformOrigin = TransformOrigin.Center
                alpha = if (reducedMotion) 1f - timeline.value / 4.35f else 1f
            }
            .pointerInput(Unit) {
                // A tap calls reveal and then finish directly, and the timeline is not stopped
                // here.
                detectTapGestures {
                    latestReveal()
                    latestFinish()
                }
            }
            .semantics(mergeDescendants = false) {
                contentDescription = if (welcome) {
                    "Orbit Assistant 首次启动双螺旋光核动画"
                } else {
                    "Orbit Assistant 加强版星球粒子启动动画"
                }
            }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(Color(0xFF080A10))
            if (!reducedMotion) {
                val burst = LaunchChoreography.burstReveal(timeline.value)
                when {
                    // Once the burst is essentially complete, the whole screen is washed white.
                    burst >= 0.999f -> drawRect(Color.White, blendMode = BlendMode.Screen)
                    burst > 0f -> {
                        // At burst 1 the reach is 96% of the screen diagonal, and it scales down
                        // linearly with burst; each wake's offset and radius are multiples of this
                        // reach around a point at 46% of the height.
                        val farthest = hypot(size.width, size.height) * 0.96f * burst
                        LaunchReveal.wakes.forEach { wake ->
                            val center = Offset(
                                size.width * 0.5f + wake.x * farthest,
                                size.height * 0.46f + wake.y * farthest
                            )
                            val radius = farthest * wake.scale
                            drawCircle(
                                brush = Brush.radialGradient(
                                    0f to Color.White,
                                    0.25f to Color.White,
                                    0.65f to Color.White.copy(alpha = 0.65f),
                                    1f to Color.Black,
                                    center = center,
                                    radius = radius
                                ),
                                radius = radius,
                                center = center,
                                blendMode = BlendMode.Screen
                            )
                        }
                    }
                }
                // The scene is drawn after the burst, so it sits on top; until the scene exists,
                // only the background and burst are shown.
                scene?.draw(this, timeline.value, lightTheme)
            }
        }
    }
}
