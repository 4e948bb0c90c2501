/*
 * Rolls the page transition back to the page shown when the back gesture began, snapping under
 * reduced motion and springing otherwise. Cleanup sits in a finally block, so it runs even if the
 * animation is cancelled, but only while the shared generation still matches the one captured
 * here.
 */
package com.lanlevio.futureai

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.ui.liquid.LinearNavigationMotion
import com.lanlevio.futureai.ui.liquid.PageOriginTracker
import com.lanlevio.futureai.ui.liquid.navigationSpringSpec

/**
 * gestureGeneration is a fixed snapshot, while predictiveBackGeneration is shared state that a
 * newer gesture can increment.
 */
internal class PredictiveBackCancelJob(
    private val reducedMotion: Boolean,
    private val pageMotionState: SeekableTransitionState<String>,
    private val pageOnGestureStart: String,
    private val rootSceneMillis: Int,
    private val gestureGeneration: Int,
    private val pageOriginTracker: PageOriginTracker,
    private val predictiveBackGeneration: MutableState<Int>,
    private val predictiveBackActive: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            if (reducedMotion) {
                // snapTo jumps straight to the start page, leaving no fraction to animate.
                pageMotionState.snapTo(pageOnGestureStart)
            } else {
                // The spring length comes from remainingMillis on rootSceneMillis and the current
                // fraction, not from the full rootSceneMillis.
                pageMotionState.animateTo(
                    pageOnGestureStart,
                    navigationSpringSpec(
                        LinearNavigationMotion.remainingMillis(
                            rootSceneMillis,
                            pageMotionState.fraction,
                            false,
                        ),
                    ),
                )
            }
        } finally {
            // Only clear the preview if no newer back gesture has started meanwhile.
            if (gestureGeneration == predictiveBackGeneration.value) {
                pageOriginTracker.cancelBackPreview()
                // Set only after the tracker's preview has been cancelled.
                predictiveBackActive.value = false
            }
        }
    }
}
