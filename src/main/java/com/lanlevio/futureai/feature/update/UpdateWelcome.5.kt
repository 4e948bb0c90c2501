package com.lanlevio.futureai.feature.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.theme.appText
import kotlinx.coroutines.launch

@Composable
internal fun UpdateWelcome(
    version: String,
    notes: String,
    optimized: Boolean?,
    onOptimize: (Boolean) -> Unit,
    onContinue: () -> Unit,
) {
    val spec = uiSpec()
    val scope = rememberCoroutineScope()
    // finish is remembered only once, so it reads the callback through this state to always call
    // the latest onContinue.
    val finishCallback by rememberUpdatedState(onContinue)
    var entered by remember { mutableStateOf(false) }
    var finishing by remember { mutableStateOf(false) }
    var completed by remember { mutableStateOf(false) }
    val progress = remember { Animatable(0f) }
    // Release notes come one per line, optionally written as "-" bullets.
    val items = remember(notes) {
        // Example: "  - Faster sync\n\n-Fixes" gives ["Faster sync", "Fixes"]. Empty notes give no
        // items, and the count reads 0.
        notes.lines()
            .map { it.trim().removePrefix("-").trim() }
            .filter { it.isNotBlank() }
    }
    // The header and the "What's new" row come before the notes.
    val itemCount = items.size + 2

    // This runs once when the screen enters: progress goes from 0 to 1.
    LaunchedEffect(Unit) {
        entered = true
        progress.animateTo(1f)
    }
    // Plays the exit animation only once, then hands control back.
    val finish = remember {
        {
            // Both the back handler and the button call finish, so this guard keeps a second press
            // from restarting the exit animation or calling onContinue twice.
            if (!finishing) {
                finishing = true
                scope.launch {
                    progress.animateTo(0f)
                    // completed is set only after progress has reached 0, so the screen disappears
                    // with the exit animation already finished.
                    completed = true
                    finishCallback()
                }
            }
        }
    }
    BackHandler { finish() }
    // Once finished, nothing more is drawn here, even if the caller keeps this composable in
    // place.
    if (completed) {
        return
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Before entered is set, the column is drawn at full alpha. After that, its
                    // alpha follows progress, both on entering and on exiting.
                    alpha = if (entered) progress.value.coerceIn(0f, 1f) else 1f
                }
                .graphicsLayer {
                    // This layer moves only during the exit. As factor falls from 1 to 0, the
                    // content slides down by up to 28dp and shrinks to 0.976. At 0.5 it is 14dp
                    // lower and scaled to 0.988.
                    val factor = if (finishing) progress.value.coerceIn(0f, 1f) else 1f
                    // The pivot sits near the top, so the header moves less than the button while
                    // shrinking.
                    transformOrigin = TransformOrigin(0.5f, 0.16f)
                    translationY = (1f - factor) * 28.dp.toPx()
                    val scale = 0.976f + 0.024f * factor
                    scaleX = scale
                    scaleY = scale
                }
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                UpdateBrandMark(
                    modifier = Modifier.graphicsLayer {
                        // The brand mark and label fade only on exit. On entry they already follow
                        // the column's alpha.
                        alpha = if (finishing) progress.value.coerceIn(0f, 1f) else 1f
                    },
                    size = 28.dp,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = "UPDATE",
                    color = spec.faint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.6.sp,
                    modifier = Modifier.graphicsLayer {
                        alpha = if (finishing) progress.value.coerceIn(0f, 1f) else 1f
                    },
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = version,
                    color = spec.muted,
                    fontSize = 11.sp,
                    modifier = Modifier.graphicsLayer {
                        // The version fades in and rises 5dp on entry, then reverses on exit.
                        val factor = progress.value.coerceIn(0f, 1f)
                        alpha = factor
                        translationY = (1f - factor) * 5.dp.toPx()
                    },
                )
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                UpdateWelcomeItem(progress, 0, itemCount) {
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(
                            text = appText("欢迎更新到新版本", "Welcome to the new version"),
                            color = spec.text,
                            fontSize = 28.sp,
                            lineHeight = 35.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = appText("已为你准备好本次改进。", "Your latest improvements are ready."),
                            color = spec.muted,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
                UpdateWelcomeItem(progress, 1, itemCount) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = appText("本次更新", "What's new"),
                            color = spec.text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = appText("${items.size} 项改进", "${items.size} improvements"),
                            color = spec.muted,
                            fontSize = 11.sp,
                        )
                    }
                }
                // Notes take indices 2 and up, after the header (0) and the "What's new" row (1).
                items.forEachIndexed { index, item ->
                    UpdateWelcomeItem(progress, index + 2, itemCount) {
                        Text(
                            text = item,
                            color = spec.text,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
            }

            // The switch is shown only when a value is given. null hides it.
            if (optimized != null) {
                Switch(
                    checked = optimized,
                    onCheckedChange = onOptimize,
                )
            }
            // The button is disabled during the exit, so it can't be pressed again mid-animation.
            UpdateContinueButton(
                onClick = finish,
                enabled = !finishing,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
