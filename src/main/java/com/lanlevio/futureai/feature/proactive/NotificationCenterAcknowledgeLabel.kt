/*
 * Renders the acknowledge action's label as a Compose row content lambda: an 11 sp Text colored
 * spec.accentBright, with its string taken from appText. On each call it either draws that text
 * or, when the composer allows skipping, jumps to the end of its group.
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

private class NotificationCenterAcknowledgeLabel(private val spec: LiquidSpec) :
    (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C101@5716L29,101@5711L80:NotificationCenterScreen.kt#53fc2t",
        )
        // The body runs unless skipping is allowed. For changed 16, (16 and 17) xor 16 = 0, which
        // gives false; changed 0 gives 16 and changed 1 gives 17, and both of those give true. The
        // low bit, changed and 1, is passed along as well.
        if (composer.shouldExecute((changed and 17 xor 16) != 0, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1004374784,
                    changed,
                    -1,
                    "com.lanlevio.futureai.feature.proactive.NotificationCenterScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotificationCenterScreen.kt:101)",
                )
            }
            // Only text, color and fontSize are passed; the default mask covers the rest.
            Text(
                appText("\u5df2\u77e5\u6089", "Acknowledge", composer, 54),
                null,
                spec.accentBright,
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
            // This uses the same check as the traceEventStart above, so a trace section that was
            // opened is always closed.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
