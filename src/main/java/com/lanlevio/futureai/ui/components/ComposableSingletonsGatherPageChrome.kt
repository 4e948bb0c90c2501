/*
 * Holds one shared composable lambda with a ColumnScope receiver whose body emits no UI, so
 * callers can reuse it as an empty content slot.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Singleton holder for an empty composable content lambda. */
object `ComposableSingletons$GatherPageChromeKt` {
    /**
     * The cast gives the instance from composableLambdaInstance back its declared three-argument
     * function type.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$-1060017718`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -1060017718,
        false,
        { scope: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C:GatherPageChrome.kt#68siq8")
            // The body runs when the changed bits require it or the composer declines to skip;
            // otherwise the whole group is skipped.
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                // Trace start and end each check tracing on their own, so with tracing off the
                // executed body does nothing.
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1060017718,
                        changed,
                        -1,
                        "com.lanlevio.futureai.ui.components.ComposableSingletons\$GatherPageChromeKt.lambda\$-1060017718.<anonymous> (GatherPageChrome.kt:64)"
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    ) as Function3<ColumnScope, Composer, Int, Unit>
}
