/*
 * Wraps pageOriginTracker.recentPointer as a provider function that returns a non-null Offset on
 * every call.
 */
package com.lanlevio.futureai

import androidx.compose.ui.geometry.Offset
import com.lanlevio.futureai.ui.liquid.PageOriginTracker

internal fun recentPointerSource(
    pageOriginTracker: PageOriginTracker,
): () -> Offset = pageOriginTracker::recentPointer
