package com.lanlevio.futureai.feature.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.appText
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A first run never shows the welcome. A known seen code shows it only on a strictly higher
 * current code, so 41→42 is true and 42→42 or a downgrade is false. With no seen code, it falls
 * back to whether the update time is later than the install time.
 */
internal fun shouldShowUpdateWelcome(
    firstRun: Boolean,
    seenCode: Int?,
    currentCode: Int,
    firstInstall: Long,
    lastUpdate: Long,
): Boolean {
    if (firstRun) return false
    return seenCode?.let { currentCode > it } ?: (lastUpdate > firstInstall)
}

@Composable
internal fun UpdateLaunch(
    version: String = "",
    onFinished: () -> Unit,
) {
    val spec = LocalLiquidSpec.current
    val prefs = LocalGlassPrefs.current
    // Low-performance mode gets the same instant path as reduce motion.
    val reduceMotion = prefs.reduceMotion || prefs.lowPerformance
    val launchLabel = appText("更新完成动画，轻触跳过", "Update complete animation, tap to skip")
    val skipLabel = appText("跳过更新动画", "Skip update animation")
    val progress = remember { Animatable(0f) }
    val handoffProgress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The launched coroutine calls the latest onFinished, not the one captured on first
    // composition.
    val finishCallback by rememberUpdatedState(onFinished)
    val finished = remember { mutableStateOf(false) }
    // Tap anywhere, Skip, Back and the end of the animation all lead here. The finished flag makes
    // sure the callback runs only once.
    fun finishOnce() {
        if (finished.value) return
        finished.value = true
        // This runs in the composition scope, not the LaunchedEffect. That effect restarts when
        // finished flips and would cancel the handoff.
        scope.launch {
            // Handoff runs on a 0–100 scale but stops at 92. Faded elements end at 8% of their
            // alpha, and the glow ends at scale 1 − 0.92 × 0.18 ≈ 0.83. The callback fires about
            // 660 ms after the tap.
            if (!reduceMotion) handoffProgress.animateTo(92f, tween(520, easing = FastOutSlowInEasing))
            delay(if (reduceMotion) 0 else 140)
            finishCallback()
        }
    }
    // Keying on finished makes an early tap cancel the running progress animation; the restarted
    // effect returns at once. A change to reduceMotion restarts from the current progress value.
    LaunchedEffect(reduceMotion, finished.value) {
        if (finished.value) return@LaunchedEffect
        if (reduceMotion) {
            progress.snapTo(1f)
        } else {
            progress.animateTo(1f, tween(2_200, easing = FastOutSlowInEasing))
        }
        finishOnce()
    }
    // Disabled once finishing starts, so Back during the handoff is not swallowed.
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
                    // These lambdas read the animatables inside the layer, so each frame redraws
                    // without recomposing.
                    scaleX = 1f - (handoffProgress.value / 100f) * 0.18f
                    scaleY = 1f - (handoffProgress.value / 100f) * 0.18f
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
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag("update-launch-ring"),
        ) {
            // The ring sits on the glow, which is centered 18dp above the middle.
            val fade = 1f - handoffProgress.value / 100f
            val ringCenter = Offset(center.x, center.y - 18.dp.toPx())
            val radius = 86.dp.toPx()
            val stroke = 2.dp.toPx()
            val arcTopLeft = Offset(ringCenter.x - radius, ringCenter.y - radius)
            val arcSize = Size(radius * 2f, radius * 2f)
            drawCircle(
                color = spec.accentBright.copy(alpha = 0.18f * fade),
                radius = radius * 0.78f,
                center = ringCenter,
                style = Stroke(width = 1.dp.toPx()),
            )
            // The track is a fixed 292° arc, leaving a 68° gap. The filled arc grows over that
            // same span as progress goes from 0 to 1.
            val progressSpan = 292f * progress.value
            drawArc(
                color = spec.accentBright.copy(alpha = 0.22f * fade),
                startAngle = -124f,
                sweepAngle = 292f,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // The sweep is held to at least 6° so the round-capped arc is already visible at
            // progress 0.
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
            // 12.5 radians over the 0–1 progress range is just under two full sine cycles. The
            // pulse swings between 0.72 and 0.96.
            val pulse = 0.72f + (sin(progress.value * 12.5f) + 1f) * 0.12f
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
                    // The brand mark enters during the first 30% of progress, growing from 0.82 to
                    // full scale. It is not faded by the handoff.
                    val enter = (progress.value / 0.3f).coerceIn(0f, 1f)
                    alpha = enter
                    scaleX = 0.82f + enter * 0.18f
                    scaleY = 0.82f + enter * 0.18f
                }
                .testTag("update-hero-anchor"),
            size = 74.dp,
        )
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 40.dp, y = (-40).dp)
                .size(25.dp)
                .graphicsLayer {
                    // The check badge enters between 40% and 60% of progress. At 0.5 it is half
                    // visible at scale 0.8.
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
                    // The text block reveals between 60% and 84% of progress and rises 18 px into
                    // place. Before 0.6 the whole column is invisible.
                    val reveal = ((progress.value - 0.6f) / 0.24f).coerceIn(0f, 1f)
                    alpha = reveal
                    translationY = 18f * (1f - reveal)
                }
                .testTag("update-launch-title"),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This uses the same window as the column reveal. Each line can then stagger its own
            // rise (12, 10, 8 px) inside the already-fading column.
            val title = ((progress.value - 0.6f) / 0.24f).coerceIn(0f, 1f)
            Text(
                text = "CONIX AI",
                modifier = Modifier
                    .updateHeroSharedElement("update-hero-title")
                    .graphicsLayer {
                        // The title keeps a 0.35 floor within the column. Unlike its sibling
                        // lines, it is not multiplied by the handoff fade.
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
                        alpha = (0.35f + title * 0.65f) * (1f - handoffProgress.value / 100f)
                        translationY = 10f * (1f - title)
                    },
                color = spec.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // A blank version string drops the line entirely rather than leaving an empty row.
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
        // The clickable comes after clip, so its ripple stays circular. The inner padding follows
        // the clickable, so the whole pill is the touch target.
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
                    contentDescription = skipLabel
                    role = Role.Button
                }
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = spec.text.copy(alpha = 0.88f),
            fontSize = 12.sp,
        )
    }
}
