/*
 * Wraps pageOriginTracker.recordControl as a sink function that hands each given Rect to the
 * tracker.
 */
package com.lanlevio.futureai

import androidx.compose.ui.geometry.Rect
import com.lanlevio.futureai.ui.liquid.PageOriginTracker

internal fun recordControlSink(
    pageOriginTracker: PageOriginTracker,
): (Rect) -> Unit = pageOriginTracker::recordControl
