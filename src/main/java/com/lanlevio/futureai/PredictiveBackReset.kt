package com.lanlevio.futureai

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState

import com.lanlevio.futureai.ui.liquid.navigationSpringSpec

import kotlinx.coroutines.Job

internal class PredictiveBackReset(
    private val pageMotionState: SeekableTransitionState<String>,
    private val screen: String,
    private val reducedMotion: Boolean,
    private val rootSceneMillis: Int,
    private val predictiveBackGeneration: MutableState<Int>,
    private val predictiveBackRollback: MutableState<Job?>,
    private val predictiveBackActive: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Bumping the generation first makes an in-flight cancel job's finally block see a
        // mismatch, so it leaves the active flag and preview alone.
        ++predictiveBackGeneration.value
        // Stop any running rollback and wait for it before settling on the screen.
        predictiveBackRollback.value?.cancel()
        predictiveBackRollback.value?.join()
        predictiveBackRollback.value = null
        predictiveBackActive.value = false
        // If both readings already equal the screen and the fraction is exactly 0f, nothing is started.
        if (
            pageMotionState.targetState == screen &&
            pageMotionState.currentState == screen &&
            pageMotionState.fraction == 0f
        ) {
            return
        }
        // Reduced motion snaps with no spring.
        if (reducedMotion) {
            pageMotionState.snapTo(screen)
            return
        }
        pageMotionState.animateTo(screen, navigationSpringSpec(rootSceneMillis))
    }
}
