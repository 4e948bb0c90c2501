/*
 * Wraps a PageOriginTracker as an Offset callback that records back-press origins.
 */
package com.lanlevio.futureai

import androidx.compose.ui.geometry.Offset
import com.lanlevio.futureai.ui.liquid.PageOriginTracker

internal fun pageBackOriginReporter(
    tracker: PageOriginTracker,
): (Offset) -> Unit = { tracker.recordBackPress(it) }
