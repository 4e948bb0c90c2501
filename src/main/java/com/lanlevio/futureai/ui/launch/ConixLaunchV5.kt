/*
 * Plays a launch animation by moving one Animatable timeline from its current value to
 * LaunchImpactTiming.END and then calling onFinished. A LaunchImpactScene is built on a background
 * dispatcher through produceState. Until the scene exists, a placeholder starfield is drawn, and
 * the timeline only starts once the scene arrives. With reduced motion, no scene is built; a flat
 * colour fades out over at most 180 ms instead. The end of the animation, a tap and a back press
 * all go through finishOnce, which fires onReveal first if it has not run yet, so each callback
 * runs at most once.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 启动动画：星核场景随时间轴播放，点按或返回即可跳过。 */
@Composable
fun ConixLaunchV5(
    reducedMotion: Boolean,
    welcome: Boolean,
    onReveal: () -> Unit,
    onFinished: () -> Unit,
    lowPerformance: Boolean = false,
) {
    val spec = LocalLiquidSpec.current
    val resources = LocalContext.current.resources
    // Shared by the playback effect, the reduced-motion alpha fade and scene drawing; its units
    // match LaunchImpactTiming.END.
    val timeline = remember { Animatable(0f) }
    var finishedOnce by remember { mutableStateOf(false) }
    var revealed by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the guard lambdas and the running effect call the newest callbacks
    // without restarting the effect.
    val currentOnReveal by rememberUpdatedState(onReveal)
    val currentOnFinished by rememberUpdatedState(onFinished)

    val revealOnce = {
        if (!revealed) { revealed = true; currentOnReveal() }
    }
    // The flag stops a tap during playback and the finished animation from both calling
    // onFinished, and revealOnce inside it keeps reveal ahead of finish.
    val finishOnce = {
        if (!finishedOnce) { finishedOnce = true; revealOnce(); currentOnFinished() }
    }
    // 场景在后台线程构建，就绪前保持为 null。
    val scene by produceState<LaunchImpactScene?>(null, welcome, lowPerformance, reducedMotion) {
        if (reducedMotion) return@produceState // 减弱动效时不构建场景。
        // The resources object is captured from composition, so the scene can be built off the
        // main thread.
        value = withContext(Dispatchers.Default) {
            LaunchImpactScene(
                resources,
                welcome,
                lowPerformance,
            )
        }
    }

    // 首次组合即触发 reveal。
    LaunchedEffect(Unit) { revealOnce() }
    LaunchedEffect(scene, reducedMotion) {
        if (finishedOnce) return@LaunchedEffect // Already finished -> never restart.
        // startAt is the fraction of the timeline still left, so a restart scales the remaining
        // time. A restart happens when the scene arrives or reducedMotion flips. For example, at
        // half of END with welcome set, 0.5 × 5400 = 2700 ms; coerceAtLeast(1) keeps the tween
        // duration positive at END.
        val startAt = (1f - timeline.value / LaunchImpactTiming.END).coerceIn(0f, 1f)
        if (reducedMotion) {
            timeline.animateTo(
                LaunchImpactTiming.END,
                tween(durationMillis = (180f * startAt).toInt().coerceAtLeast(1), easing = LinearEasing),
            )
            finishOnce()
        } else if (scene != null) {
            val fullMillis = if (welcome) {
                5400
            } else {
                4050
            }
            timeline.animateTo(
                LaunchImpactTiming.END,
                tween(durationMillis = (fullMillis * startAt).toInt().coerceAtLeast(1), easing = LinearEasing),
            )
            finishOnce()
        }
    }

    // Back skips exactly like a tap.
    BackHandler(onBack = finishOnce)

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Offscreen compositing applies alpha to the flattened layer, not to each drawn
                // shape.
                compositingStrategy = CompositingStrategy.Offscreen
                // 仅减弱动效路径随时间轴渐隐。
                alpha = if (reducedMotion) 1f - timeline.value / LaunchImpactTiming.END else 1f
            }
            .pointerInput(Unit) { detectTapGestures { finishOnce() } }
            .semantics {
                contentDescription = if (welcome) "CONIX AI 首次星核聚合与品牌浮现，点按跳过"
                else "CONIX AI 星核上升与品牌浮现，点按跳过"
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            if (reducedMotion) {
                drawRect(spec.ambientMiddle)
            } else {
                // Reading timeline.value in the draw scope redraws the canvas every animation
                // frame.
                val current = timeline.value
                val activeScene = scene
                if (activeScene == null) {
                    // 场景尚未就绪时绘制星域占位。
                    drawRect(
                        Brush.radialGradient(
                            colors = listOf(Color(0xFF111A31), Color(0xFF080B14), Color(0xFF06070D)),
                            center = Offset(size.width * 0.5f, size.height * 0.49f),
                            radius = size.minDimension * 0.92f,
                        ),
                    )
                    val starCount = if (welcome) 180 else 126
                    repeat(starCount) { index ->
                        val x = ((index * 73) % 181) / 181f * size.width
                        val y = ((index * 97) % 211) / 211f * size.height
                        // Every 13th (welcome) or 17th star is brighter and larger; index 0 always
                        // qualifies.
                        val special = index % (if (welcome) 13 else 17) == 0
                        // Index % 5 gives blue for 0, violet for 1 and white otherwise.
                        val color = when (index % 5) {
                            0 -> Color(0xFF9EBBFF)
                            1 -> Color(0xFFC9A7FF)
                            else -> Color.White
                        }.copy(alpha = if (special) 0.34f else 0.12f)
                        drawCircle(color, radius = (if (special) 1.45f else 0.68f) * density, center = Offset(x, y))
                    }
                } else {
                    activeScene.draw(this, current, spec.ambientMiddle)
                }
            }
        }
    }
}
