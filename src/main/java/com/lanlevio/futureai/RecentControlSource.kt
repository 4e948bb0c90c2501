/*
 * Wraps pageOriginTracker.recentControl as a provider function whose Rect result may be null.
 */
package com.lanlevio.futureai

import androidx.compose.ui.geometry.Rect
import com.lanlevio.futureai.ui.liquid.PageOriginTracker

internal fun recentControlSource(
    pageOriginTracker: PageOriginTracker,
): () -> Rect? = pageOriginTracker::recentControl
