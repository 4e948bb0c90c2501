/*
 * Plays a launch animation driven by one timeline value and reports progress through the onReveal
 * and onFinished callbacks. Unless motion is reduced, a LaunchImpactScene is built off the main
 * thread, then the timeline animates linearly to LaunchImpactTiming.END and the Canvas redraws the
 * scene at each value. Taps, back presses and the end of the animation all call one guarded
 * completion lambda. With reduced motion no scene is built and a flat fill fades out over 180 ms
 * instead.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

@Composable
fun CozrexLaunchV5(
    reducedMotion: Boolean,
    welcome: Boolean,
    onReveal: () -> Unit,
    onFinished: () -> Unit,
    lowPerformance: Boolean = false
) {
    val spec = LocalLiquidSpec.current
    val resources = LocalContext.current.resources
    val timeline = remember { Animatable(0f) }
    // Holding the latest callbacks lets the long-running effect and the remembered lambda call
    // current versions, not those captured at first composition.
    val currentReveal = rememberUpdatedState(onReveal)
    val currentFinished = rememberUpdatedState(onFinished)
    var completed by remember { mutableStateOf(false) }
    var revealed by remember { mutableStateOf(false) }
    // Rebuilt on each composition but guarded by the shared revealed flag, so onReveal runs only
    // once even when complete() calls it again.
    val reveal = { if (!revealed) { revealed = true; currentReveal.value() } }
    // Runs the reveal and finish callbacks only once, whichever path ends the launch.
    val complete = remember(currentReveal, currentFinished) {
        {
            if (!completed) {
                completed = true
                reveal()
                currentFinished.value()
            }
        }
    }
    // The scene is built on Dispatchers.Default so resource loading stays off the main thread;
    // with reduced motion nothing is built.
    val impactScene by produceState<LaunchImpactScene?>(null, welcome, lowPerformance, reducedMotion) {
        if (!reducedMotion) {
            value = withContext(Dispatchers.Default) {
                LaunchImpactScene(resources, welcome, lowPerformance)
            }
        }
    }
    LaunchedEffect(Unit) { reveal() }
    // Restarts when the scene arrives; while it is still null the effect returns early, so only a
    // tap or back press can finish before then.
    LaunchedEffect(impactScene, reducedMotion) {
        if (reducedMotion) {
            timeline.animateTo(LaunchImpactTiming.END, tween(180, easing = LinearEasing))
            complete()
            return@LaunchedEffect
        }
        if (impactScene == null) return@LaunchedEffect
        timeline.animateTo(
            LaunchImpactTiming.END,
            tween(
                if (welcome) 5_400 else 4_650,
                easing = LinearEasing
            )
        )
        complete()
    }
    BackHandler(onBack = complete)
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Offscreen compositing applies alpha to the whole drawn layer at once; with
                // reduced motion alpha falls from 1 at timeline 0 to 0 at END, e.g. 0.5 halfway.
                compositingStrategy = CompositingStrategy.Offscreen
                alpha = if (reducedMotion) 1f - timeline.value / LaunchImpactTiming.END else 1f
            }
            .pointerInput(Unit) { detectTapGestures { complete() } }
            .semantics {
                contentDescription = if (welcome) {
                    "COZREX AI 首次星核聚合与品牌浮现，点按跳过"
                } else {
                    "COZREX AI 星核上升与品牌浮现，点按跳过"
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            if (reducedMotion) drawRect(spec.ambientMiddle)
            else {
                val progress = timeline.value
                val scene = impactScene
                // Until the scene exists, the screen is filled with a fixed color.
                if (scene == null) drawRect(Color(0xFF06070D))
                else scene.draw(this, progress, spec.ambientMiddle)
            }
        }
    }
}
