/*
 * Decides whether a post-update screen is due, then draws two full-screen Compose scenes. The
 * first is a timed launch animation that the user can skip by tapping, by pressing the Skip pill
 * or with back. The second is a welcome page that reveals parsed release notes, an optional
 * optimization switch and a Continue button. Each scene keeps its timeline in Animatable values
 * that are read inside graphicsLayer and Canvas lambdas, and derives each element's alpha, scale
 * and offset from its own window of that shared progress. A flag in each scene makes its finish
 * callback run at most once, after its exit step, and both scenes tag their brand mark and title
 * with the same hero modifiers and test tags.
 */
package com.lanlevio.futureai.feature.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns true only for a non-first run on which the build has moved forward. When a code was
 * stored it compares codes: seen 41 and current 42 gives true, while seen 42 and current 42 gives
 * false. With no stored code it falls back to the install and update timestamps, so a fresh
 * install whose update time still equals its install time gives false.
 */
internal fun shouldShowUpdateWelcome(
    firstRun: Boolean,
    seenCode: Int?,
    currentCode: Int,
    firstInstall: Long,
    lastUpdate: Long,
): Boolean {
    // A first run never shows the welcome, even when the codes or timestamps would say otherwise.
    if (firstRun) return false
    // The comparison inside let never yields null, so the timestamp fallback runs only when
    // seenCode is null. A lower current code, as after a downgrade, gives false.
    return seenCode?.let { currentCode > it } ?: (lastUpdate > firstInstall)
}

/**
 * Plays a launch animation and then calls onFinished once, whether the timer runs out or the user
 * taps, presses Skip or goes back. progress runs from 0 to 1 and drives every reveal.
 * handoffProgress runs from 0 to 92 on a 0–100 scale and drives the closing fade and shrink.
 */
@Composable
internal fun UpdateLaunch(
    version: String = "",
    onFinished: () -> Unit,
) {
    val spec = LocalLiquidSpec.current
    val prefs = LocalGlassPrefs.current
    // Either preference counts as reduced motion: progress snaps to its end, the hand-off
    // animation is skipped and the callback delay drops to zero.
    val reduceMotion = prefs.reduceMotion || prefs.lowPerformance
    val launchLabel = appText("更新完成动画，轻触跳过", "Update complete animation, tap to skip")
    val skipLabel = appText("跳过更新动画", "Skip update animation")
    // Kept in 0..1 and read only inside layer and draw lambdas, apart from the title column's
    // content, which reads it during composition.
    val progress = remember { Animatable(0f) }
    // Each reader divides this by 100. The animation stops at 92, so the fade factor ends at 1 -
    // 0.92 = 0.08 and the glow scale at 1 - 0.92 × 0.18 ≈ 0.834, rather than fully vanishing.
    val handoffProgress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Lets the coroutine call the onFinished passed in the latest composition, even if the caller
    // swapped the lambda after the timer started.
    val finishCallback by rememberUpdatedState(onFinished)
    val finished = remember { mutableStateOf(false) }
    // The first call sets finished and every later call returns at once. On the normal path the
    // callback fires about 520 + 140 = 660 ms after the first call; with reduced motion it follows
    // a zero delay.
    fun finishOnce() {
        if (finished.value) return
        finished.value = true
        // This scope belongs to the composition, so leaving the screen before the hand-off ends
        // cancels the coroutine and the callback is not called.
        scope.launch {
            if (!reduceMotion) handoffProgress.animateTo(92f, tween(520, easing = FastOutSlowInEasing))
            delay(if (reduceMotion) 0 else 140)
            finishCallback()
        }
    }
    // Keyed on finished, so when a tap flips it the running effect is cancelled. That stops the
    // 2.2 s progress animation where it is, and the restarted effect returns at once. Keying on
    // reduceMotion makes a mid-run preference change restart the effect and snap progress to 1.
    LaunchedEffect(reduceMotion, finished.value) {
        if (finished.value) return@LaunchedEffect
        if (reduceMotion) {
            progress.snapTo(1f)
        } else {
            // If nothing interrupts it, the callback comes about 2200 + 520 + 140 = 2860 ms after
            // start.
            progress.animateTo(1f, tween(2_200, easing = FastOutSlowInEasing))
        }
        finishOnce()
    }
    // Once the finish has begun, back is no longer intercepted here and goes to the next handler.
    BackHandler(enabled = !finished.value) { finishOnce() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(spec.ambientMiddle)
            .testTag("update-launch-root")
            .semantics {
                contentDescription = launchLabel
            }
            .clickable(onClick = ::finishOnce),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-18).dp)
                .size(220.dp)
                .graphicsLayer {
                    // At progress 0 the alpha below is 0, so the glow only appears as progress
                    // rises and shrinks only during the hand-off.
                    scaleX = 1f - (handoffProgress.value / 100f) * 0.18f
                    scaleY = 1f - (handoffProgress.value / 100f) * 0.18f
                    // During the hand-off the alpha is progress × (1 - handoff/100). After a skip
                    // at progress 0.5, it ends at 0.5 × 0.08 = 0.04.
                    alpha = progress.value.coerceIn(0f, 1f) * (1f - handoffProgress.value / 100f)
                }
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            spec.accentBright.copy(alpha = 0.13f),
                            spec.accent.copy(alpha = 0.045f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        // Reading both Animatables in the draw block redraws the ring on each animation frame.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag("update-launch-ring"),
        ) {
            // The ring sits on the glow, which is centered 18dp above the middle.
            val fade = 1f - handoffProgress.value / 100f
            // This uses the same 18dp lift as the glow and brand mark, so all three share a
            // center.
            val ringCenter = Offset(center.x, center.y - 18.dp.toPx())
            val radius = 86.dp.toPx()
            val stroke = 2.dp.toPx()
            val arcTopLeft = Offset(ringCenter.x - radius, ringCenter.y - radius)
            val arcSize = Size(radius * 2f, radius * 2f)
            // A faint inner ring at 78% of 86dp, about 67dp, whose alpha only follows the hand-off
            // fade.
            drawCircle(
                color = spec.accentBright.copy(alpha = 0.18f * fade),
                radius = radius * 0.78f,
                center = ringCenter,
                style = Stroke(width = 1.dp.toPx()),
            )
            // The sweep grows with progress to the full 292°. At progress 0.5 it is 146°.
            val progressSpan = 292f * progress.value
            // A dim track covering the full 292° from -124° to 168°, which leaves a 68° gap. The
            // bright arc below fills it.
            drawArc(
                color = spec.accentBright.copy(alpha = 0.22f * fade),
                startAngle = -124f,
                sweepAngle = 292f,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // The sweep is floored at 6°, so at progress 0 a short rounded stub is already visible
            // instead of nothing.
            drawArc(
                brush = Brush.sweepGradient(
                    listOf(
                        spec.accentBright.copy(alpha = 0.04f * fade),
                        spec.accentBright.copy(alpha = 0.88f * fade),
                        spec.accent.copy(alpha = fade),
                        spec.accentBright.copy(alpha = 0.12f * fade),
                    ),
                    center = ringCenter,
                ),
                startAngle = -124f,
                sweepAngle = progressSpan.coerceAtLeast(6f),
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // The pulse swings between 0.72 and 0.96. Since 12.5 / 2π ≈ 2, it goes through about
            // two cycles while progress runs 0→1.
            val pulse = 0.72f + (sin(progress.value * 12.5f) + 1f) * 0.12f
            // A halo at 1.2 × 86dp ≈ 103dp whose alpha is 0.08 × pulse × fade.
            drawCircle(
                color = spec.text.copy(alpha = 0.08f * pulse * fade),
                radius = radius * 1.2f,
                style = Stroke(width = 0.8.dp.toPx()),
                center = ringCenter,
            )
        }
        UpdateBrandMark(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-18).dp)
                .updateHeroSharedElement()
                .graphicsLayer {
                    // The mark is fully in by progress 0.3: at 0.15, enter is 0.5 and the scale is
                    // 0.91. Its alpha does not include the hand-off factor, so it stays visible
                    // while the rest fades.
                    val enter = (progress.value / 0.3f).coerceIn(0f, 1f)
                    alpha = enter
                    scaleX = 0.82f + enter * 0.18f
                    scaleY = 0.82f + enter * 0.18f
                }
                .testTag("update-hero-anchor"),
            size = 74.dp,
        )
        // A small badge up and to the right of center. It appears in the 0.4–0.6 window and fades
        // with the hand-off.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 40.dp, y = (-40).dp)
                .size(25.dp)
                .graphicsLayer {
                    // At progress 0.5, enter is (0.5 - 0.4) / 0.2 = 0.5, so the badge is half
                    // transparent at scale 0.8.
                    val enter = ((progress.value - 0.4f) / 0.2f).coerceIn(0f, 1f)
                    alpha = enter * (1f - handoffProgress.value / 100f)
                    scaleX = 0.6f + enter * 0.4f
                    scaleY = 0.6f + enter * 0.4f
                }
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            spec.accentBright,
                            spec.accent,
                        ),
                    ),
                )
                .border(
                    width = 0.8.dp,
                    color = spec.surfaceEdge.copy(alpha = 0.62f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            val markColor = Color.White
            Canvas(modifier = Modifier.size(14.dp)) {
                // A three-point check mark given as fractions of the 14dp canvas, so it scales
                // with the canvas size.
                val path = Path().apply {
                    moveTo(size.width * 0.2f, size.height * 0.52f)
                    lineTo(size.width * 0.42f, size.height * 0.74f)
                    lineTo(size.width * 0.8f, size.height * 0.3f)
                }
                drawPath(
                    path = path,
                    color = markColor,
                    style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 76.dp)
                .graphicsLayer {
                    // The reveal window is 0.6–0.84. translationY is in raw pixels, dropping from
                    // 18 to 0 as reveal goes 0→1.
                    val reveal = ((progress.value - 0.6f) / 0.24f).coerceIn(0f, 1f)
                    alpha = reveal
                    translationY = 18f * (1f - reveal)
                }
                .testTag("update-launch-title"),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is the same window, computed in the composable body. Reading progress here
            // recomposes the column's content as progress changes, and the child layer lambdas
            // capture the new value.
            val title = ((progress.value - 0.6f) / 0.24f).coerceIn(0f, 1f)
            Text(
                text = "CONIX AI",
                modifier = Modifier
                    .updateHeroSharedElement(UPDATE_HERO_TITLE_KEY)
                    .graphicsLayer {
                        // Inside the column's own reveal alpha the effective opacity is reveal ×
                        // (0.35 + 0.65 × reveal). At 0.5 that is 0.5 × 0.675 ≈ 0.34. This line
                        // ignores the hand-off, unlike its siblings.
                        alpha = 0.35f + title * 0.65f
                        translationY = 12f * (1f - title)
                    }
                    .testTag("update-hero-title"),
                color = spec.text,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = appText("已更新到新版本", "Updated to the new version"),
                modifier = Modifier
                    .graphicsLayer {
                        // The same title curve, multiplied by the hand-off fade, so this line dims
                        // while the title stays.
                        alpha = (0.35f + title * 0.65f) * (1f - handoffProgress.value / 100f)
                        translationY = 10f * (1f - title)
                    },
                color = spec.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // version defaults to "", so the line is left out unless the caller passes a non-blank
            // value.
            if (version.isNotBlank()) {
                Text(
                    text = version,
                    modifier = Modifier
                        .graphicsLayer {
                            alpha = (0.35f + title * 0.65f) * (1f - handoffProgress.value / 100f)
                            translationY = 8f * (1f - title)
                        },
                    color = spec.accentBright,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                text = appText("本次改进马上为你展示", "Your improvements are ready to explore"),
                modifier = Modifier
                    .graphicsLayer {
                        alpha = (0.35f + title * 0.65f) * (1f - handoffProgress.value / 100f)
                        translationY = 8f * (1f - title)
                    },
                color = spec.muted.copy(alpha = 0.82f),
                fontSize = 11.sp,
            )
        }
        // A corner pill that runs the same guarded finish as the screen tap and back.
        Text(
            text = appText("跳过", "Skip"),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 24.dp, bottom = 26.dp)
                .clip(CircleShape)
                .background(spec.surfaceTint.copy(alpha = if (spec.isLight) 0.82f else 0.72f))
                .border(
                    width = 0.7.dp,
                    color = spec.surfaceEdge.copy(alpha = 0.62f),
                    shape = CircleShape,
                )
                .graphicsLayer { alpha = 1f - handoffProgress.value / 100f }
                .clickable(onClick = ::finishOnce)
                .semantics {
                    // With a role of Button and its own label, accessibility services announce
                    // this element as a separate skip control inside the clickable screen.
                    contentDescription = skipLabel
                    role = Role.Button
                }
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = spec.text.copy(alpha = 0.88f),
            fontSize = 12.sp,
        )
    }
}

/**
 * Shows the post-update page. sceneProgress goes 0→1 on entry and 1→0 on exit. entered gates the
 * Continue button and the opaque backdrop, and finishing guards the exit so onContinue runs once.
 * All of these reset when version changes.
 */
@Composable
internal fun UpdateWelcome(
    version: String,
    notes: String,
    optimized: Boolean?,
    onOptimize: (Boolean) -> Unit,
    onContinue: () -> Unit
) {
    val spec = LocalLiquidSpec.current
    val prefs = LocalGlassPrefs.current
    // Kept as a State object so the coroutines below read the current preference at each check,
    // not the value captured at launch.
    val reducedMotionState = rememberUpdatedState(prefs.reduceMotion || prefs.lowPerformance)
    // Keyed on version, so a new version gets a fresh Animatable at 0 and the entry plays again.
    val sceneProgress = remember(version) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val finishCallback by rememberUpdatedState(onContinue)
    var entered by remember(version) { mutableStateOf(false) }
    var finishing by remember(version) { mutableStateOf(false) }
    var completed by remember(version) { mutableStateOf(false) }
    // Removes a leading "-", "•" or a number followed by "." or ")", along with surrounding
    // spaces, then drops blank lines. For example "  2) Faster sync" becomes "Faster sync", and a
    // line holding only "- " is dropped.
    val noteLines = remember(notes) {
        notes.lineSequence()
            .map { it.replace(Regex("^\\s*(?:[-•]|\\d+[.)])\\s*"), "").trim() }
            .filter { it.isNotBlank() }
            .toList()
    }
    // The slot count covers the notes, the heading, the count line and the switch row when one is
    // shown. Three notes with a switch give 6 slots, indexed 0..5 below.
    val itemCount = (noteLines.size + 2 + (if (optimized != null) 1 else 0)).coerceAtLeast(1)

    // With reduced motion at start, progress snaps to 1 and the 360 ms pause is skipped.
    LaunchedEffect(version) {
        if (reducedMotionState.value) {
            sceneProgress.snapTo(1f)
            entered = true
            return@LaunchedEffect
        }
        // The preference is checked again after the pause, since it can change while waiting.
        delay(360L)
        if (reducedMotionState.value) {
            sceneProgress.snapTo(1f)
        } else {
            sceneProgress.animateTo(
                1f,
                tween(
                    durationMillis = UPDATE_WELCOME_REVEAL_MILLIS,
                    easing = LinearEasing
                )
            )
        }
        // This is set only once the reveal completes. If the entry is cancelled, as by an exit
        // started during it, entered stays false for this version.
        entered = true
    }

    // finishing is set before the exit starts, which disables Continue and the back handler. If
    // back comes during the entry, this animateTo takes over sceneProgress: Animatable cancels the
    // earlier call, so the entry effect ends without setting entered. The callback runs only after
    // progress reaches 0.
    val finishUpdate: () -> Unit = {
        if (!finishing) {
            finishing = true
            scope.launch {
                if (reducedMotionState.value) {
                    sceneProgress.snapTo(0f)
                } else {
                    sceneProgress.animateTo(
                        0f,
                        tween(
                            durationMillis = 360,
                            easing = LinearEasing
                        )
                    )
                }
                completed = true
                finishCallback()
            }
        }
    }

    // Back is handled only until the exit starts; after that it goes to the next handler.
    BackHandler(enabled = !finishing) {
        finishUpdate()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("update-welcome-root")
    ) {
        // While entering, the backdrop fades in with the scene. Once entered it stays at full
        // opacity, so during the exit only the content above it fades.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    alpha = if (entered) 1f else sceneProgress.value
                }
                .background(spec.ambientMiddle)
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .graphicsLayer {
                    // The content fades with progress both ways, but slides only on exit. At
                    // progress 0.5 during the exit it sits 12dp lower.
                    alpha = sceneProgress.value
                    translationY = if (finishing) 24.dp.toPx() * (1f - sceneProgress.value) else 0f
                }
                .padding(horizontal = 22.dp, vertical = 18.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 40dp brand mark with the same hero modifier and test tag as the 74dp mark in
                // the launch scene.
                UpdateBrandMark(
                    modifier = Modifier
                        .updateHeroSharedElement()
                        .graphicsLayer {
                            // On entry the mark grows from 0.8 to 1. On exit it holds scale 1 and
                            // only fades.
                            val grow = if (finishing) 1f else 0.8f + 0.2f * sceneProgress.value
                            alpha = sceneProgress.value
                            scaleX = grow
                            scaleY = grow
                        }
                        .testTag("update-hero-anchor"),
                    size = 40.dp
                )
                Text(
                    text = "CONIX AI",
                    modifier = Modifier
                        .weight(1f)
                        .updateHeroSharedElement(UPDATE_HERO_TITLE_KEY)
                        .graphicsLayer {
                            alpha = sceneProgress.value
                            // translationX is positive, so on entry the title slides in from 8dp
                            // to the right. On exit it fades in place.
                            translationX = if (finishing) 0f else 8.dp.toPx() * (1f - sceneProgress.value)
                        }
                        .testTag("update-hero-title"),
                    color = spec.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            alpha = sceneProgress.value
                        }
                        .clip(CircleShape)
                        .background(spec.surfaceTint.copy(alpha = if (spec.isLight) 0.62f else 0.38f))
                        .border(
                            0.8.dp,
                            spec.surfaceEdge.copy(alpha = 0.48f),
                            CircleShape
                        )
                        .padding(horizontal = 11.dp, vertical = 7.dp)
                ) {
                    // The version chip is capped at 178dp and cut to one ellipsized line, so long
                    // version strings cannot push the title out.
                    Text(
                        text = version,
                        modifier = Modifier.widthIn(max = 178.dp),
                        color = spec.muted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // weight(1f) gives the scroll area the remaining height, so the Continue button stays
            // at the bottom. The padding comes after verticalScroll, so it scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 28.dp, bottom = 20.dp)
                    .testTag("update-welcome-content"),
                verticalArrangement = Arrangement.spacedBy(17.dp)
            ) {
                // Slots 0 and 1 are the heading and the count line, and notes start at slot 2.
                UpdateWelcomeItem(
                    progress = sceneProgress,
                    index = 0,
                    itemCount = itemCount
                ) {
                    Text(
                        text = appText("本次更新", "What's changed"),
                        color = spec.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                UpdateWelcomeItem(
                    progress = sceneProgress,
                    index = 1,
                    itemCount = itemCount
                ) {
                    // Only the English text has singular and plural forms. With no notes it reads
                    // "0 changes".
                    Text(
                        text = appText(
                            "${noteLines.size} 项改进",
                            if (noteLines.size == 1) "1 change" else "${noteLines.size} changes",
                        ),
                        color = spec.muted,
                        fontSize = 12.sp
                    )
                }

                // The card fades as a whole with the scene, and each row inside it also staggers.
                // A row's visible alpha is therefore the card alpha times the row's eased alpha.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            alpha = sceneProgress.value
                        }
                        .clip(ContinuousCornerShape(20.dp))
                        .background(spec.surfaceTint.copy(alpha = if (spec.isLight) 0.60f else 0.38f))
                        .border(
                            0.8.dp,
                            spec.surfaceEdge.copy(alpha = 0.50f),
                            ContinuousCornerShape(20.dp)
                        )
                        .padding(horizontal = 15.dp)
                ) {
                    // Note n takes slot n + 2, so the notes reveal in order after the heading and
                    // the count line.
                    noteLines.forEachIndexed { noteIndex, note ->
                        UpdateWelcomeItem(
                            progress = sceneProgress,
                            index = noteIndex + 2,
                            itemCount = itemCount
                        ) {
                            Text(
                                text = note,
                                color = spec.text,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        }
                        // Dividers go only between rows, so n notes get n - 1 dividers.
                        if (noteIndex != noteLines.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(0.7.dp)
                                    .background(
                                        spec.surfaceEdge.copy(alpha = 0.26f)
                                    )
                            )
                        }
                    }
                }

                // A null value hides the row. When shown it takes the last slot, noteLines.size +
                // 2.
                if (optimized != null) {
                    UpdateWelcomeItem(
                        progress = sceneProgress,
                        index = noteLines.size + 2,
                        itemCount = itemCount
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Text(
                                    text = appText("为较旧的设备优化", "Optimize for older devices"),
                                    color = spec.text,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = appText("在较旧的手机上效果更流畅。", "Smoother effects on older phones."),
                                    color = spec.muted,
                                    fontSize = 12.sp
                                )
                            }
                            // This screen does not store the value. The switch moves only when the
                            // caller, after onOptimize, passes a new optimized.
                            Switch(
                                checked = optimized,
                                onCheckedChange = onOptimize
                            )
                        }
                    }
                }
            }

            // Continue stays disabled until the entry has completed and again once the exit has
            // begun.
            val continueEnabled = entered && !finishing

            // The button fades with the scene. Its press scale and shadow depend on
            // continueEnabled.
            UpdateContinueButton(
                onClick = finishUpdate,
                enabled = continueEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = sceneProgress.value
                    }
                    .testTag("update-welcome-continue")
            )
        }
    }
}

// Fades an item in and slides it up by 8dp as progress goes from 0 to 1.
internal fun Modifier.updateWelcomeItem(
    progress: Animatable<Float, *>
): Modifier = graphicsLayer {
    // The value is clamped because alpha must stay in 0..1. At 0.25 the item has alpha 0.25 and
    // sits 6dp low.
    val fraction = progress.value.coerceIn(0f, 1f)
    alpha = fraction
    translationY = (1f - fraction) * 8.dp.toPx()
}

/**
 * A full-width accent button with no ripple that shrinks slightly while pressed and is enabled.
 */
@Composable
private fun UpdateContinueButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    val reduceMotion = LocalGlassPrefs.current.reduceMotion || LocalGlassPrefs.current.lowPerformance
    // The same interaction source goes to clickable and to collectIsPressedAsState, which is how
    // the press scale learns about touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The button scales to 0.975 only when it is both enabled and pressed. Under reduced motion
    // the scale snaps instead of springing.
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
                // The shadow shows only when enabled. The layer's shape gives the shadow its
                // outline, clip = false leaves it unclipped, and the separate clip below trims the
                // gradient.
                shadowElevation = if (enabled) 5.dp.toPx() else 0f
                this.shape = shape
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
        // A chevron after the label, in the same on-accent tint.
        FutureGlyph(name = "chevron_right", tint = FuturePalette.onAccent, size = 16.dp)
    }
}

// Fades and slides one note in, staggered by its index along the shared progress.
@Composable
private fun UpdateWelcomeItem(
    progress: Animatable<Float, *>,
    index: Int,
    itemCount: Int,
    content: @Composable () -> Unit
) {
    // Each slot gets its own window on the shared progress. On exit, when progress falls from 1 to
    // 0, later slots fade out first.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Slots start 0.052 apart, capped at 0.58. Each window spans 0.35 + 0.011 per
                // extra item, capped at 0.52. With 6 items the span is 0.405, so slot 3 runs from
                // 0.156 to about 0.561.
                val start = (index * 0.052f).coerceAtMost(0.58f)
                val duration = ((itemCount - 1).coerceAtLeast(0) * 0.011f + 0.35f).coerceAtMost(0.52f)
                val localProgress = ((progress.value - start) / duration).coerceIn(0.0f, 1.0f)
                // Smoothstep easing.
                val eased = localProgress * localProgress * (3.0f - localProgress * 2.0f)
                // Smoothstep maps 0.5 to 0.5 but flattens both ends: 0.25 becomes about 0.156.
                alpha = eased
                // The slot starts 11dp low and settles as eased reaches 1.
                translationY = (1.0f - eased) * 11.0f.dp.toPx()
            }
    ) {
        content()
    }
}

/**
 * A rounded tile with the spark glyph. Its corner radius is 32% of the size and the glyph is 48%:
 * 74dp gives about 23.7dp and 35.5dp, and 40dp gives 12.8dp and 19.2dp.
 */
@Composable
private fun UpdateBrandMark(
    modifier: Modifier,
    size: Dp
) {
    val spec = LocalLiquidSpec.current
    val cornerRadius = size * 0.32f
    Box(
        modifier = modifier
            .size(size)
            .clip(ContinuousCornerShape(cornerRadius))
            .background(spec.surfaceTint.copy(alpha = if (spec.isLight) 0.72f else 0.48f))
            .border(0.9f.dp, spec.surfaceEdge.copy(alpha = 0.72f), ContinuousCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center
    ) {
        FutureGlyph(
            "spark",
            tint = spec.accentBright,
            size = size * 0.48f,
            description = null
        )
    }
}

// Runs the finish callback only once; unless the hand-off is skipped, the hand-off
// animation plays first and the latest callback is read afterwards.
private fun finishOnce(
    skipHandoff: Boolean,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    handoffProgress: Animatable<Float, AnimationVector1D>,
    finishCallback: State<() -> Unit>,
) {
    // The flag is checked and set before any work, so a call that comes while the hand-off runs
    // returns at once.
    if (finished.value) return
    finished.value = true

    if (skipHandoff) {
        // When the hand-off is skipped, the callback runs at once on the caller's thread, with no
        // coroutine.
        finishCallback.value()
        return
    }

    // This hand-off Animatable is driven on a 0..1 scale for 160 ms.
    scope.launch {
        handoffProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 160,
                easing = FastOutSlowInEasing,
            ),
        )
        // The callback is read through State after the animation, so whichever lambda it holds
        // then is the one called.
        finishCallback.value()
    }
}

/**
 * Wraps the guarded finish in a no-argument lambda that can be passed as an onClick. Each call
 * shares the same finished flag.
 */
private fun finishOnceAction(
    skipHandoff: Boolean,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    handoffProgress: Animatable<Float, AnimationVector1D>,
    finishCallback: State<() -> Unit>,
): () -> Unit = {
    finishOnce(skipHandoff, scope, finished, handoffProgress, finishCallback)
}

/**
 * Returns a semantics block that sets only the given content description.
 */
private fun launchSemantics(description: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = description
}

/**
 * The alpha holds at 0.88 until progress 0.72, then falls linearly to 0 at 1.0: at 0.86 it is 0.5
 * × 0.88 = 0.44. It is also multiplied by 1 - handoff, with handoff clamped to 0..1. The scale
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
 * Draws an orbit of radius 56dp centered 18dp above the middle. orbitFade stays 1 until progress
 * 0.78, then drops to 0.45 at 1.0, times the hand-off fade. The main arc follows a smoothstep of
 * the 0.08–0.51 window: at progress 0.295, rawArc is 0.5 and the arc sweeps 180°.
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
        // Angles are in degrees, with y growing downward as in drawArc. Converting to radians puts
        // the dot at the arc's leading end, 180° past -45° at half sweep.
        val startAngle = -45.0
        val sweepDegrees = 360.0 * arc
        val angleRad = Math.toRadians(startAngle + sweepDegrees)
        val dot = Offset(
            x = center.x + radius * cos(angleRad).toFloat(),
            y = center.y + radius * sin(angleRad).toFloat(),
        )
        // The dot fades out over progress 0.47–0.59, the same window in which the fade layer below
        // brings the mark in.
        val dotAlpha = (1f - ((value - 0.47f) / 0.12f).coerceIn(0f, 1f)) * orbitFade
        drawCircle(
            color = spec.accentBright.copy(alpha = dotAlpha),
            radius = 3.dp.toPx(),
            center = dot,
        )
        // The arc starts at the same -45° as the dot's angle, so the dot rides the tip of the
        // stroke.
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
        // The window is 0.53–0.84. sin(secondArc × π) is 0 at both ends and peaks at 0.5 with
        // alpha 0.78 × orbitFade, so the drawing is skipped at exactly 0 and 1.
        val sparkAlpha = sin(secondArc * PI).toFloat() * 0.78f * orbitFade
        // This ring sits 1.5dp outside the main orbit, so the moving segment skims just outside
        // it.
        val sparkRadius = radius + 1.5f.dp.toPx()
        // A fixed 38° segment whose start moves through a full 360° from -135°, eased by
        // smoothstep.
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
 * Over progress 0.015–0.235 the scale smoothsteps from 0.84 to 1.0, with a sine bump of up to
 * 0.035 added. At the window midpoint that gives 0.92 + 0.035 = 0.955, and after the window it
 * settles at 1.0.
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
 * Alpha rises and scale grows from 0.52 to 1 over progress 0.47–0.59, times the hand-off fade. At
 * 0.53 both are at half: alpha 0.5, scale 0.76.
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

private fun DrawScope.drawWelcomePath(color: Color) {
    // The check is laid out on a 24-unit grid scaled to the shorter side, anchored at the
    // top-left. On a 48px canvas the scale is 2 and the stroke 5.2px.
    val scale = size.minDimension / 24f
    fun point(x: Float, y: Float) = Offset(x * scale, y * scale)
    val stroke = 2.6f * scale
    drawLine(color, point(5f, 12.5f), point(10f, 17f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, point(10f, 17f), point(19f, 7f), strokeWidth = stroke, cap = StrokeCap.Round)
}

/**
 * The element rises from 10dp low to rest over progress 0.6–0.84, the same window as the title
 * reveal in the launch scene.
 */
private fun Modifier.welcomeHeroRise(progress: Animatable<Float, AnimationVector1D>): Modifier = graphicsLayer {
    val p = progress.value
    translationY = (1f - ((p - 0.6f) / 0.24f).coerceIn(0f, 1f)) * 10.dp.toPx()
}

/**
 * The alpha is fixed at the value passed when the modifier is built, not read from an Animatable.
 */
private fun Modifier.welcomeFadeIn(fadeIn: Float): Modifier = graphicsLayer {
    alpha = fadeIn
}

/**
 * Fades out as progress climbs. At progress 0.25 with fadeIn 1 the alpha is 0.75.
 */
private fun Modifier.welcomeFadeOut(progress: Animatable<Float, AnimationVector1D>, fadeIn: Float): Modifier = graphicsLayer {
    alpha = fadeIn * (1f - progress.value.coerceIn(0f, 1f))
}

/**
 * The alpha is the complement of the clamped progress, so it goes from 1 at progress 0 to 0 at
 * progress 1.
 */
private fun Modifier.welcomeInverseProgress(progress: Animatable<Float, AnimationVector1D>): Modifier = graphicsLayer {
    alpha = 1f - progress.value.coerceIn(0f, 1f)
}

/**
 * Sets only a content description on this node's semantics.
 */
private fun Modifier.welcomeDescription(description: String): Modifier = semantics {
    contentDescription = description
}
