/*
 * Shows a compact panel for a multi-step phone operation: a header row with an accent dot, a fixed
 * status label, a step counter and a one-line step title and message, above a thin track with a
 * moving gradient segment. An infinite transition produces a phase from 0 to 1 every 1250 ms, and
 * that phase positions the segment. The reduce-motion preference from LocalGlassPrefs overrides
 * the phase. Colours come from LocalLiquidSpec and FuturePalette.
 */
package com.lanlevio.futureai.feature.phone

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.contentPanel

@Composable
fun PhoneOperationTicker(
    stepTitle: String,
    message: String,
    stepIndex: Int,
    totalSteps: Int,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    val reduceMotion = LocalGlassPrefs.current.reduceMotion
    // The transition runs even when reduceMotion is set; its value is then just ignored. With
    // RepeatMode.Restart the phase jumps from 1 back to 0, so the segment snaps back to the left
    // edge at the end of each cycle.
    val progress = rememberInfiniteTransition(label = "phone-operation-marquee").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable<Float>(
            animation = tween<Float>(durationMillis = 1250, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phone-operation-marquee-phase",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .contentPanel(ContinuousCornerShape(17.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(7.dp)
                    .clip(ContinuousCornerShape(100.dp))
                    .background(spec.accent),
            )
            Text("正在操作手机", color = spec.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // Both numbers are clamped to at least 1, so 0 of 0 shows "1/1". Nothing keeps the
            // index within the total, so step 5 of 3 shows "5/3".
            Text(
                "${stepIndex.coerceAtLeast(1)}/${totalSteps.coerceAtLeast(1)}",
                color = spec.muted,
                fontSize = 11.sp,
            )
            // weight(1f) gives this text the width left after the dot, the label and the counter,
            // and maxLines = 1 keeps it to a single line.
            Text(
                text = "$stepTitle · $message",
                color = FuturePalette.text,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        // As a polite live region, a screen reader announces changes to the step
                        // text when it is idle, without interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        }
        // BoxWithConstraints exposes the track's maxWidth, which the segment's travel distance is
        // computed from.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .clip(ContinuousCornerShape(100.dp))
                .background(spec.accent.copy(alpha = 0.13f)),
        ) {
            // A 54dp segment slides across the track; with reduced motion it stays centered.
            val travel = (maxWidth - 54.dp).coerceAtLeast(0.dp)
            // On a 300dp track the travel is 246dp, so a phase of 0.5 gives a 123dp offset, and
            // reduced motion pins the segment at that same 123dp. Reading progress.value here
            // recomposes this block on every animation frame.
            val segmentOffset = if (reduceMotion) travel / 2f else travel * progress.value
            // The segment fades from a faint accent through full accent to cyan. The track's clip
            // hides any part of it that falls outside the track.
            Box(
                modifier = Modifier
                    .offset(x = segmentOffset)
                    .width(54.dp)
                    .height(3.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                spec.accent.copy(alpha = 0.25f),
                                spec.accent,
                                spec.cyan,
                            ),
                        ),
                        ContinuousCornerShape(100.dp),
                    ),
            )
        }
    }
}
