/*
 * Settles an abandoned back gesture by returning the seekable category transition to the section
 * shown when the gesture began. The finally block runs both on normal completion and on
 * cancellation, so the back-preview cleanup happens either way, but only for the gesture
 * generation that started this call.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.domain.settings.SettingsSection
import com.lanlevio.futureai.ui.liquid.LinearNavigationMotion
import com.lanlevio.futureai.ui.liquid.PageOriginTracker
import com.lanlevio.futureai.ui.liquid.navigationSpringSpec

internal suspend fun animateCategoryBack(
    transitionMillis: Int,
    categoryMotionState: SeekableTransitionState<SettingsSection>,
    sectionOnGestureStart: SettingsSection,
    gestureGeneration: Int,
    categoryOriginTracker: PageOriginTracker,
    categoryBackGeneration: MutableState<Int>,
    categoryBackActive: MutableState<Boolean>
) {
    try {
        // A zero duration means transitions are off, so the state jumps straight back with no
        // spring.
        if (transitionMillis == 0) {
            categoryMotionState.snapTo(sectionOnGestureStart)
        } else {
            // The spring gets only the time that remainingMillis derives from the current
            // fraction.
            val spec = navigationSpringSpec<Float>(
                LinearNavigationMotion.remainingMillis(
                    transitionMillis,
                    categoryMotionState.fraction,
                    false
                )
            )
            categoryMotionState.animateTo(sectionOnGestureStart, spec)
        }
    } finally {
        // Only clear the preview if no newer back gesture has started meanwhile.
        if (gestureGeneration == categoryBackGeneration.value) {
            categoryOriginTracker.cancelBackPreview()
            categoryBackActive.value = false
        }
    }
}
