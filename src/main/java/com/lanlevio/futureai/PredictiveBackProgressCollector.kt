/*
 * Feeds predictive back events into the page transition: each event records a transform origin
 * from the touch point and seeks the transition toward returnTo by the gesture's progress. Under
 * reduced motion every event is ignored.
 */
package com.lanlevio.futureai

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin

import com.lanlevio.futureai.ui.liquid.PageOriginTracker

import kotlinx.coroutines.flow.FlowCollector

internal class PredictiveBackProgressCollector(
    private val reducedMotion: Boolean,
    private val pageOriginTracker: PageOriginTracker,
    private val pageMotionState: SeekableTransitionState<String>,
    private val returnTo: String,
    private val predictiveBackActive: MutableState<Boolean>,
    private val predictiveBackOrigin: MutableState<TransformOrigin>,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Returning first leaves predictiveBackActive and the origin untouched.
        if (reducedMotion) return
        predictiveBackActive.value = true
        predictiveBackOrigin.value =
            pageOriginTracker.previewBack(
                Offset(
                    value.touchX,
                    value.touchY,
                ),
            )
        // Progress outside the range is clamped before seeking toward returnTo, so 1.3 becomes 1f.
        pageMotionState.seekTo(value.progress.coerceIn(0f, 1f), returnTo)
    }
}
