/*
 * Renders the mute action's label as a Compose row content lambda: an 11 sp Text in spec.muted,
 * with its string from appText. It follows the same skip-or-draw path as the other action labels.
 */
package com.lanlevio.futureai.feature.proactive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.theme.appText

private class NotificationCenterMuteLabel(private val spec: LiquidSpec) :
    (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C100@5567L21,100@5562L65:NotificationCenterScreen.kt#53fc2t",
        )
        // The text is drawn when the flags do not allow skipping. For example, changed 0 gives (0
        // and 17) xor 16 = 16, which is nonzero, so the first argument is true. Changed 16 gives
        // 0, so the first argument is false.
        if (composer.shouldExecute((changed and 17 xor 16) != 0, (changed and 1))) {
            // Tracing calls are made only while a trace is in progress; the same test guards
            // traceEventEnd below, so start and end stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    1103061473,
                    changed,
                    -1,
                    "com.lanlevio.futureai.feature.proactive.NotificationCenterScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotificationCenterScreen.kt:100)",
                )
            }
            // Only text, color and fontSize are passed; the default mask covers the rest.
            Text(
                appText("\u9759\u97f3", "Mute", composer, 54),
                null,
                spec.muted,
                null,
                11.sp,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                24576,
                0,
                262122,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping moves the composer past this group, so the Text emitted earlier stays as it
            // was.
            composer.skipToGroupEnd()
        }
    }
}
