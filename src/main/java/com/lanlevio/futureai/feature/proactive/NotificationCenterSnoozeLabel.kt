/*
 * Renders the snooze action's label as a Compose row content lambda: an 11 sp Text in spec.cyan,
 * with its string from appText. When the composer permits, it skips drawing and jumps to the end
 * of its group instead.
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

private class NotificationCenterSnoozeLabel(private val spec: LiquidSpec) :
    (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // This runs before the skip check, so the source information is recorded whether or not
        // the body executes.
        sourceInformation(
            composer,
            "C99@5408L35,99@5403L78:NotificationCenterScreen.kt#53fc2t",
        )
        // The body runs when ((changed and 17) xor 16) is nonzero. For changed 16 the result is 0,
        // so the first argument is false. For changed 17 the result is 1, so it is true. The low
        // bit is passed too.
        if (composer.shouldExecute((((changed and 17) xor 16) != 0), (changed and 1))) {
            if (isTraceInProgress()) {
                traceEventStart(
                    584740472,
                    changed,
                    -1,
                    "com.lanlevio.futureai.feature.proactive.NotificationCenterScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotificationCenterScreen.kt:99)",
                )
            }
            // Only text, color and fontSize are passed; the default mask covers the rest.
            Text(
                appText(
                    "\u7a0d\u540e 1 \u5c0f\u65f6",
                    "Snooze 1 hour",
                    composer,
                    54,
                ),
                null,
                spec.cyan,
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
            // This closes the trace section that traceEventStart opened under the same
            // isTraceInProgress check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the text drawn on an earlier pass is kept and nothing new
            // is emitted.
            composer.skipToGroupEnd()
        }
    }
}
