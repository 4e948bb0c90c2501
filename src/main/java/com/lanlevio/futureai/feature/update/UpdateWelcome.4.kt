package com.lanlevio.futureai.feature.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // Wrapped in rememberUpdatedState so the entrance effect and the exit coroutine read the
    // current motion preference without restarting the effect when it changes.
    val reducedMotionState = rememberUpdatedState(prefs.reduceMotion || prefs.lowPerformance)
    // Keyed on version, so a different version resets the scene to 0 and replays the entrance.
    val sceneProgress = remember(version) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The exit coroutine runs for 360 ms, so this reads the latest onContinue rather than the
    // lambda captured when it was launched.
    val finishCallback by rememberUpdatedState(onContinue)
    var entered by remember(version) { mutableStateOf(false) }
    var finishing by remember(version) { mutableStateOf(false) }
    var completed by remember(version) { mutableStateOf(false) }
    val noteLines = remember(notes) {
        notes.lineSequence()
            .map { it.replace(Regex("^\\s*(?:[-•]|\\d+[.)])\\s*"), "").trim() }
            .filter { it.isNotBlank() }
            .toList()
    }
    // Counts the header, the change count, one per note, and the toggle when it is shown. Three
    // notes with the toggle gives 6.
    val itemCount = (noteLines.size + 2 + (if (optimized != null) 1 else 0)).coerceAtLeast(1)

    LaunchedEffect(version) {
        // With reduced motion, the scene appears at once and Continue is enabled immediately.
        if (reducedMotionState.value) {
            sceneProgress.snapTo(1f)
            entered = true
            return@LaunchedEffect
        }
        delay(360L)
        // Checked again because the preference can change during the delay.
        if (reducedMotionState.value) {
            sceneProgress.snapTo(1f)
        } else {
            sceneProgress.animateTo(
                1f,
                tween(
                    durationMillis = 360,
                    easing = LinearEasing
                )
            )
        }
        // Set only after the entrance finishes. Continue stays disabled until then, and the
        // backdrop stops tracking progress.
        entered = true
    }

    // Back and Continue both call this. The finishing flag makes any later call a no-op, so the
    // exit never runs twice.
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
                // Runs only after the exit animation completes. If the scope is cancelled first,
                // it never runs.
                finishCallback()
            }
        }
    }

    // Once finishing starts, this handler stops intercepting back presses.
    BackHandler(enabled = !finishing) {
        finishUpdate()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("update-welcome-root")
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The backdrop fades in with the entrance but stays opaque once entered, so
                    // only the content fades on exit.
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
                    alpha = sceneProgress.value
                    // The content slides down only on exit: 0 dp at progress 1, 24 dp at progress
                    // 0.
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
                UpdateBrandMark(
                    modifier = Modifier
                        .updateHeroSharedElement()
                        .graphicsLayer {
                            // Scales from 0.8 to 1 on entry. It is held at 1 during the exit so
                            // the shared hero element does not shrink.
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
                        .updateHeroSharedElement("update-hero-title")
                        .graphicsLayer {
                            alpha = sceneProgress.value
                            // The title slides in 8 dp from the right on entry only. The offset is
                            // 0 during the exit.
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

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 28.dp, bottom = 20.dp)
                    .testTag("update-welcome-content"),
                verticalArrangement = Arrangement.spacedBy(17.dp)
            ) {
                // The indices are 0 for the header, 1 for the count, 2 up to notes+1 for the
                // notes, and notes+2 for the toggle. They must stay consistent with itemCount.
                UpdateWelcomeItem(
                    progress = sceneProgress,
                    index = 0,
                    itemCount = itemCount
                ) {
                    Text(
                        text = "What's changed",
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
                    Text(
                        text = if (noteLines.size == 1) "1 change" else "${noteLines.size} changes",
                        color = spec.muted,
                        fontSize = 12.sp
                    )
                }

                // The card is always drawn, even when there are no notes.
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
                        // Dividers go only between notes, never after the last one.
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

                // Null hides the toggle, and itemCount leaves out its slot.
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
                                    text = "Optimize for older devices",
                                    color = spec.text,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = "Smoother effects on older phones.",
                                    color = spec.muted,
                                    fontSize = 12.sp
                                )
                            }
                            Switch(
                                checked = optimized,
                                onCheckedChange = onOptimize
                            )
                        }
                    }
                }
            }

            // Continue is clickable only between the end of the entrance and the start of the
            // exit.
            val continueEnabled = entered && !finishing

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
