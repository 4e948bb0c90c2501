/*
 * Draws a horizontal reasoning-depth slider on a Canvas. It shows a rounded rail filled up to a
 * round thumb, with a tick dot for each level and animated particles when fast or Ultra is active.
 * Pointer input handles taps and horizontal drags. It writes the live drag position into shared
 * state that the draw block reads, and on release it commits the nearest level through onSelect.
 * Two LaunchedEffects move thumbAnimatable: one follows outside changes to selectedIndex, and the
 * other runs the spring after a release, keyed by a generation counter. The dragging and held
 * flags decide whether drawing uses the finger position or the animatable.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.lanlevio.futureai.domain.ai.ReasoningLevel
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.appText
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws nothing when levels is empty. fastProgress defaults from fast, but a caller can pass
 * values in between to blend the fast look in and out.
 */
@Composable
fun CodexReasoningDepthTrack(
    levels: List<ReasoningLevel>,
    selectedIndex: Int,
    fast: Boolean,
    modifier: Modifier = Modifier,
    fastProgress: Float = if (fast) 1f else 0f,
    onPreviewSelect: (Int) -> Unit = {},
    onSelect: (Int) -> Unit
) {
    if (levels.isEmpty()) return
    val spec = LocalLiquidSpec.current
    val prefs = LocalGlassPrefs.current
    // An out-of-range selectedIndex shows the nearest end, e.g. 7 with four levels shows index 3.
    val clampedSelectedIndex = selectedIndex.coerceIn(0, levels.lastIndex)
    val selectedTitle = levels[clampedSelectedIndex].title
    // These three flags pick the fill palette below, checked in the order xhigh, Ultra, Max. Ultra
    // is matched by title and excludes xhigh; Max matches by apiValue or by title.
    val isXhigh = levels[clampedSelectedIndex].apiValue.equals("xhigh", ignoreCase = true)
    val isUltra = selectedTitle.equals("Ultra", ignoreCase = true) && !isXhigh
    val isMax = levels[clampedSelectedIndex].apiValue.equals("max", ignoreCase = true) ||
        selectedTitle.equals("Max", ignoreCase = true)
    // Reduced motion turns off the particle clock, the press bounce and the springs, which become
    // snaps.
    val reduced = prefs.reduceMotion || prefs.lowPerformance
    val fastProgress = fastProgress.coerceIn(0f, 1f)
    // A 0..1 ramp that restarts every 4200 ms. It is created only when particles can be drawn;
    // otherwise it is null and drawing uses phase 0.
    val phase = if (!reduced && (fastProgress > 0.001f || isUltra)) {
        rememberInfiniteTransition(label = "reasoning-depth-particles").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(4200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "reasoning-depth-particle-phase"
        )
    } else {
        null
    }
    // The pointerInput block restarts only on levelKey or reduced, so it reads the callbacks
    // through updated state to reach the latest lambdas.
    val selectedCallback by rememberUpdatedState(onSelect)
    val previewCallback by rememberUpdatedState(onPreviewSelect)
    // At least 1, so a single level maps to fraction 0 instead of dividing by zero. With five
    // levels it is 4, and index 3 gives 0.75.
    val rangeEnd = levels.lastIndex.toFloat().coerceAtLeast(1f)
    // Keys pointerInput and thumbAnimatable, so a changed level list restarts gesture handling and
    // rebuilds the thumb at the current selection.
    val levelKey = levels.map { it.apiValue }
    // dragging is true from the moment horizontal movement passes touch slop until release. held
    // is true while the release effect keeps the thumb at the finger.
    var dragging by remember { mutableStateOf(false) }
    var held by remember { mutableStateOf(false) }
    // Read by drawing whenever dragging or held is set; otherwise drawing uses thumbAnimatable.
    var dragFraction by remember {
        mutableFloatStateOf(clampedSelectedIndex.toFloat() / levels.lastIndex.coerceAtLeast(1))
    }
    // Incremented once per drag release to relaunch the release effect; 0 means no release has
    // happened yet.
    var releaseCommitGeneration by remember { mutableIntStateOf(0) }
    var releaseFromFraction by remember { mutableFloatStateOf(dragFraction) }
    var releaseTargetFraction by remember { mutableFloatStateOf(dragFraction) }
    val thumbAnimatable = remember(levelKey) {
        Animatable(clampedSelectedIndex.toFloat() / levels.lastIndex.coerceAtLeast(1))
    }
    // Read after the release animation to learn which index the parent actually kept.
    val currentSelectedIndex by rememberUpdatedState(clampedSelectedIndex)
    // While dragging, the rail shrinks to 88% height and the thumb grows to 112% with bouncy
    // springs.
    val pressScale = animateFloatAsState(
        targetValue = if (!reduced && dragging) 0.88f else 1f,
        animationSpec = spring(dampingRatio = 0.52f, stiffness = 720f),
        label = "reasoning-rail-press-bounce"
    )
    val thumbScale = animateFloatAsState(
        targetValue = if (!reduced && dragging) 1.12f else 1f,
        animationSpec = spring(dampingRatio = 0.48f, stiffness = 780f),
        label = "reasoning-thumb-press-bounce"
    )

    // Follows selection changes made elsewhere, such as a tap or setProgress. It is skipped while
    // dragging or held, so it does not pull the thumb away from the finger or the release spring.
    LaunchedEffect(clampedSelectedIndex, levels.size) {
        val current = clampedSelectedIndex.toFloat() / levels.lastIndex.coerceAtLeast(1)
        if (!dragging && !held && abs(thumbAnimatable.value - current) > 0.001f) {
            thumbAnimatable.animateTo(
                current,
                if (reduced) snap() else spring(dampingRatio = 0.82f, stiffness = 820f)
            )
        }
    }

    // A newer release relaunches this effect and cancels any run still in progress.
    LaunchedEffect(releaseCommitGeneration) {
        if (releaseCommitGeneration == 0) return@LaunchedEffect
        held = true
        if (reduced) {
            // Reduced motion jumps straight to the chosen slot.
            thumbAnimatable.snapTo(releaseTargetFraction)
        } else {
            // Keep the thumb at the finger for one frame before springing to the slot.
            thumbAnimatable.snapTo(releaseFromFraction)
            withFrameNanos { }
            // From here on, drawing reads thumbAnimatable, which now sits at the finger, so the
            // handover has no jump.
            held = false
            thumbAnimatable.animateTo(
                releaseTargetFraction,
                spring(dampingRatio = 0.82f, stiffness = 820f)
            )
        }
        held = false
        // If the parent kept a different index than the one released, the thumb springs there. For
        // example, releasing at index 2 of five levels targets 0.5; if the parent stays at 1, the
        // committed value is 0.25 and the 0.25 gap passes the 0.015 tolerance.
        val committedFraction = currentSelectedIndex.coerceIn(levels.indices) / rangeEnd
        if (!dragging && abs(thumbAnimatable.value - committedFraction) > 0.015f) {
            thumbAnimatable.animateTo(
                committedFraction,
                if (reduced) snap() else spring(dampingRatio = 0.82f, stiffness = 820f)
            )
        }
    }

    val sectionContentDescription = appText("推理强度", "Reasoning depth")

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .testTag("reasoning-depth-track")
            .pointerInput(levelKey, reduced) {
                awaitEachGesture {
                    // Downs already consumed elsewhere still start a gesture here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The thumb center travels between two 14 dp insets, the same geometry the
                    // draw block uses. With a 300 px width and a 42 px inset, travel is 216 px.
                    val width = size.width.toFloat().coerceAtLeast(1f)
                    val inset = 14.dp.toPx()
                    val travel = (width - 2f * inset).coerceAtLeast(1f)

                    // Touches inside an inset clamp to the nearest end.
                    fun fractionAt(position: Float): Float =
                        ((position - inset) / travel).coerceIn(0f, 1f)

                    // Rounds to the nearest level: with five levels, fraction 0.6 gives 2.4, which
                    // rounds to index 2.
                    fun indexAt(fraction: Float): Int =
                        (fraction * rangeEnd).roundToInt().coerceIn(levels.indices)

                    // Starts at the down position, so a preview fires only after the finger
                    // reaches a different level.
                    var lastPreviewIndex = indexAt(fractionAt(down.position.x))
                    val touchSlop = viewConfiguration.touchSlop
                    var isDragGesture = false
                    var sawRelease = false

                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the pointer that started the gesture is followed; if it
                            // disappears, the loop ends and the finally block clears state.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            val deltaX = change.position.x - down.position.x
                            val deltaY = change.position.y - down.position.y
                            if (!change.pressed) {
                                // Sets the release-animation inputs before bumping the generation,
                                // so the effect reads the new values, and sets held so the thumb
                                // stays under the finger.
                                if (isDragGesture) {
                                    val releaseFraction = fractionAt(change.position.x)
                                    val stableIndex = indexAt(releaseFraction)
                                    dragFraction = releaseFraction
                                    releaseFromFraction = releaseFraction
                                    releaseTargetFraction = stableIndex / rangeEnd
                                    held = true
                                    dragging = false
                                    releaseCommitGeneration += 1
                                    selectedCallback(stableIndex)
                                } else if (abs(deltaX) <= touchSlop && abs(deltaY) <= touchSlop) {
                                    // A tap selects the level under the finger.
                                    selectedCallback(indexAt(fractionAt(change.position.x)))
                                }
                                change.consume()
                                sawRelease = true
                                break
                            }
                            // Until movement passes touch slop, nothing is consumed, so a parent
                            // can still claim the gesture.
                            if (!isDragGesture) {
                                // Mostly vertical movement is left to the parent (e.g. scrolling).
                                if (abs(deltaY) > touchSlop && abs(deltaY) > abs(deltaX)) break
                                if (abs(deltaX) <= touchSlop) continue
                                dragging = true
                                held = false
                                isDragGesture = true
                            }
                            val fraction = fractionAt(change.position.x)
                            dragFraction = fraction
                            val index = indexAt(fraction)
                            // Previews fire only when the level changes, not on every move event.
                            if (index != lastPreviewIndex) {
                                previewCallback(index)
                                lastPreviewIndex = index
                            }
                            change.consume()
                        }
                    } finally {
                        // A drag that ends without a release, for example through cancellation or
                        // a lost pointer, clears the flags so the thumb falls back to
                        // thumbAnimatable.
                        if (isDragGesture && !sawRelease) {
                            dragging = false
                            held = false
                        }
                    }
                }
            }
            .semantics {
                contentDescription = sectionContentDescription
                stateDescription = selectedTitle
                // The steps count is the number of interior stops, e.g. five levels give 3 steps
                // between 0 and 4.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    clampedSelectedIndex.toFloat(),
                    0f..rangeEnd,
                    (levels.size - 2).coerceAtLeast(0)
                )
                // Accessibility adjustments round the requested value to a level and commit it
                // directly.
                setProgress { value ->
                    selectedCallback(value.roundToInt().coerceIn(levels.indices))
                    true
                }
            }
    ) {
        // inset and width mirror the pointer math, so the thumb center lands where a touch at the
        // same fraction would.
        val inset = 14.dp.toPx()
        val thumbRadius = inset * thumbScale.value
        val railHeight = 20.dp.toPx() * pressScale.value
        val y = size.height / 2f
        val railInset = 4.dp.toPx()
        // The rail reaches 4 dp from each edge, past the thumb's 14 dp travel limits, so the thumb
        // stays over the rail at both ends.
        val railEnd = (size.width - railInset).coerceAtLeast(railInset + 1f)
        val railWidth = (railEnd - railInset).coerceAtLeast(1f)
        val width = ((size.width - inset).coerceAtLeast(inset + 1f) - inset).coerceAtLeast(1f)
        // Drawing uses the finger position while dragging or held, and the animated value
        // otherwise.
        val thumbFraction = (if (!dragging && !held) thumbAnimatable.value else dragFraction)
            .coerceIn(0f, 1f)
        val phaseValue = phase?.value ?: 0f
        // Thumb center x; the fill is drawn up to here.
        val activeEnd = inset + width * thumbFraction
        val railRadius = railHeight / 2f
        val railTop = y - railRadius
        val railClip = Path().apply {
            addRoundRect(
                RoundRect(
                    Rect(railInset, railTop, railEnd, railTop + railHeight),
                    CornerRadius(railRadius, railRadius)
                )
            )
        }
        // Oscillates between 0.68 and 1.0 once per phase cycle and drives the Ultra alpha shimmer.
        val pulse = (sin(phaseValue * 2f * 3.1415927f) * 0.16f + 0.84f).coerceIn(0.66f, 1f)
        var fillColors = listOf(spec.accent, spec.accentBright)
        val fastColors = listOf(Color(0xFF3778F2), Color(0xFF45A9F2), Color(0xFF5BCBEA))
        if (isXhigh) {
            fillColors = listOf(Color(0xFF2675F4), Color(0xFF56B9FF))
        } else if (isUltra) {
            fillColors = listOf(
                Color(0xFF5679F4),
                Color(0xFF9B72F2).copy(alpha = pulse),
                Color(0xFFD77DEB).copy(alpha = pulse * 0.1f + 0.9f)
            )
        } else if (isMax) {
            fillColors = listOf(Color(0xFFB6A0EA), Color(0xFFD8C9F4))
        } else if (fastProgress > 0.001f) {
            fillColors = listOf(
                lerp(fillColors.first(), fastColors.first(), fastProgress),
                lerp(fillColors.last(), fastColors.last(), fastProgress)
            )
        }
        // The gradient spans the whole rail, so colors stay in place as the fill grows.
        val fillBrush = Brush.horizontalGradient(fillColors, startX = railInset, endX = railEnd)
        drawRoundRect(
            color = spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.22f else 0.3f),
            topLeft = Offset(railInset, railTop),
            size = Size(railWidth, railHeight),
            cornerRadius = CornerRadius(railRadius, railRadius)
        )
        // Clipping keeps the fill, ticks and particles inside the rounded rail.
        clipPath(railClip) {
            drawRect(
                brush = fillBrush,
                topLeft = Offset(railInset, railTop),
                size = Size((activeEnd - railInset).coerceIn(0f, railWidth), railHeight)
            )
            // Ticks fade out as fastProgress rises and are hidden for Ultra.
            if (fastProgress < 0.999f && !isUltra) {
                levels.indices.forEach { index ->
                    val tickFraction = index.toFloat() / levels.lastIndex.coerceAtLeast(1)
                    val tickCenterX = inset + width * tickFraction
                    // Ticks at or left of the thumb are on the fill and drawn white.
                    val baseTickColor = if (tickFraction <= thumbFraction) {
                        Color.White.copy(alpha = 0.96f)
                    } else if (spec.isLight) {
                        Color(0xFF536174).copy(alpha = 0.68f)
                    } else {
                        Color.White.copy(alpha = 0.82f)
                    }
                    val tickColor = baseTickColor.copy(alpha = baseTickColor.alpha * (1f - fastProgress))
                    // The selected tick and the last tick are drawn larger, 2.65 dp against 2.05
                    // dp.
                    val tickRadius =
                        (if (index != clampedSelectedIndex && index != levels.lastIndex) 2.05f else 2.65f) * density
                    drawCircle(
                        color = tickColor,
                        radius = tickRadius,
                        center = Offset(tickCenterX, y)
                    )
                }
            }
            if (fastProgress > 0.001f || isUltra) {
                // Particles stream backwards while fast; otherwise they drift in place.
                val flowing = fastProgress > 0.001f || fast
                val particleCount = if (flowing) 8 else 12
                repeat(particleCount) { particle ->
                    val seed = (particle * 43 + 17) % 103 / 103f
                    // Flowing particles cross 2 to 4 rail lengths per phase cycle; drifting ones
                    // use factor 1 to 3.
                    val speed = if (flowing) (particle % 3 + 2).toFloat() else particle % 3 + 1f
                    val wobble = phaseValue * 6.2831855f * (particle % 4 + 1f)
                    // Drift amplitude is 0.008 to 0.024 of the rail width.
                    var local = (
                        if (flowing) {
                            seed - speed * phaseValue
                        } else {
                            seed + cos(seed * 2f * 3.1415927f + wobble) * (particle % 5 * 0.004f + 0.008f)
                        }
                        ) % 1f
                    // Kotlin's % keeps the sign, so a negative result is wrapped back into 0..1.
                    if (local < 0f) {
                        local += 1f
                    }
                    val particleX = railInset + railWidth * local
                    val lane = particle % 8
                    // Lanes 1 and 2 (particles 1, 2, 9 and 10) are never drawn. Particles appear
                    // only on the filled part, ending 1.5 dp before the thumb center.
                    if (lane !in 1..2 && particleX < activeEnd - 1.5.dp.toPx()) {
                        // Vertical sway reaches 31% of the rail height for Ultra without fast, and
                        // 25% otherwise.
                        val particleY = y + sin((particle * 29 + 7) % 47 / 47f * 6.2831855f + wobble) * railHeight *
                            (if (isUltra && !fast) 0.31f else 0.25f)
                        // Radii run from 1.9 to 3.34 dp.
                        val particleRadius = (particle * 11 % 10 * 0.16f + 1.9f) * density
                        val baseAlpha = if (isUltra && !flowing) {
                            particle % 3 * 0.09f + 0.66f
                        } else {
                            0.76f + particle % 4 * 0.055f
                        }
                        // Flowing particles fade in with fastProgress; alpha is capped at 0.92.
                        val strength = if (flowing) fastProgress else 1f
                        drawCircle(
                            color = Color.White.copy(alpha = (baseAlpha * strength).coerceAtMost(0.92f)),
                            radius = particleRadius,
                            center = Offset(particleX, particleY)
                        )
                    }
                }
            }
        }
        // Draws the thumb last, above the clip: a faint shadow shifted down, a white disk, then a
        // thin outline.
        drawCircle(
            color = Color.Black.copy(alpha = 0.12f),
            radius = thumbRadius + 0.8.dp.toPx(),
            center = Offset(activeEnd, y + 0.7.dp.toPx())
        )
        drawCircle(
            color = Color.White,
            radius = thumbRadius,
            center = Offset(activeEnd, y)
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.88f),
            radius = thumbRadius,
            center = Offset(activeEnd, y),
            style = Stroke(width = 0.45.dp.toPx())
        )
    }
}
