/*
 * Ends the update welcome scene by driving scene progress to 0, snapping under reduced motion and
 * springing otherwise, then marking it completed and invoking the finish callback.
 */
package com.lanlevio.futureai.feature.update

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private suspend inline fun finishUpdateWelcome(
    reducedMotionState: State<Boolean>,
    sceneProgress: Animatable<Float, AnimationVector1D>,
    completed: MutableState<Boolean>,
    finishCallback: State<() -> Unit>,
) {
    // A call after completion does nothing.
    if (completed.value) return
    if (reducedMotionState.value) {
        sceneProgress.snapTo(0f)
    } else {
        // A damping ratio of 0.9 with low stiffness gives a slow settle with little overshoot.
        sceneProgress.animateTo(
            targetValue = 0f,
            animationSpec = spring(
                dampingRatio = 0.9f,
                stiffness = 110f,
            ),
        )
    }
    // If `animateTo` is cancelled it throws, so completion stays false and the callback is not
    // run.
    completed.value = true
    // Read through `State`, so the most recently supplied callback is called.
    finishCallback.value()
}
