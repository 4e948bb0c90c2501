/*
 * Wraps a PageOriginTracker as an Offset callback passing each offset to record.
 */
package com.lanlevio.futureai

import androidx.compose.ui.geometry.Offset
import com.lanlevio.futureai.ui.liquid.PageOriginTracker

internal fun pageOriginReporter(
    tracker: PageOriginTracker,
): (Offset) -> Unit = { tracker.record(it) }
