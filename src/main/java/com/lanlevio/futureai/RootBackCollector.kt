/*
 * Drives a root-level predictive back gesture. It bumps a shared generation counter and waits out
 * any pending rollback, then feeds gesture progress to PredictiveBackProgressCollector. When the
 * gesture commits, it finishes the transition to the target and closes the top-most root page. If
 * the gesture is cancelled, it launches PredictiveBackCancelJob in the composition scope, but only
 * if no newer gesture has begun, and rethrows. generationState and rollbackState persist across
 * calls, so each new gesture can supersede or cancel the previous one.
 */
package com.lanlevio.futureai

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.TransformOrigin
import com.lanlevio.futureai.ui.liquid.LinearNavigationMotion
import com.lanlevio.futureai.ui.liquid.PageOriginTracker
import com.lanlevio.futureai.ui.liquid.navigationSpringSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal suspend fun collectRootBack(
    progress: Flow<BackEventCompat>,
    rootBackTarget: String?,
    screen: String,
    reducedMotion: Boolean,
    pageMotionState: SeekableTransitionState<String>,
    rootSceneMillis: Int,
    composeScope: CoroutineScope,
    generationState: MutableState<Int>,
    rollbackState: MutableState<Job?>,
    pageOriginTracker: PageOriginTracker,
    activeState: MutableState<Boolean>,
    originState: MutableState<TransformOrigin>,
    showCenterState: MutableState<Boolean>,
    notificationReturnToHealthState: MutableState<Boolean>,
    showHealthState: MutableState<Boolean>,
    showTaskCenterState: MutableState<Boolean>,
    taskReturnToPhoneState: MutableState<Boolean>,
    showPhoneOperationsState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    openUpdatesRequestState: MutableState<Int>,
    showArenaState: MutableState<Boolean>,
    showAuditState: MutableState<Boolean>,
    showLinkState: MutableState<Boolean>,
) {
    // A null rootBackTarget means there is nowhere to go back to, so the gesture is ignored and
    // neither the generation counter nor any pending rollback is touched.
    val target = rootBackTarget ?: return
    // Each gesture takes a new number; for example, gesture A takes 3, then gesture B starts and
    // takes 4, so when A is cancelled its check 3 == 4 fails and A launches no rollback.
    generationState.value = generationState.value + 1
    val generation = generationState.value
    // 先取消并等待上一次回滚动画结束。
    rollbackState.value?.cancel()
    rollbackState.value?.join()
    // Cleared so that a later gesture finds no job to cancel, unless a cancellation below stores a
    // new one.
    rollbackState.value = null
    try {
        // collect suspends until the back flow completes, meaning the gesture was committed, or
        // throws CancellationException, meaning it was cancelled; each progress event goes to the
        // collector along with the target and the shared active and origin states.
        progress.collect(
            PredictiveBackProgressCollector(
                reducedMotion = reducedMotion,
                pageOriginTracker = pageOriginTracker,
                pageMotionState = pageMotionState,
                returnTo = target,
                predictiveBackActive = activeState,
                predictiveBackOrigin = originState,
            ),
        )
        // With reduced motion, the transition jumps straight to the target instead of animating
        // the rest of the way.
        if (reducedMotion) {
            pageMotionState.snapTo(target)
        } else {
            // The spring duration comes from remainingMillis, given the full scene duration and
            // the fraction already covered, with completing = true.
            pageMotionState.animateTo(
                targetState = target,
                animationSpec = navigationSpringSpec(
                    durationMillis = LinearNavigationMotion.remainingMillis(
                        duration = rootSceneMillis,
                        fraction = pageMotionState.fraction,
                        completing = true,
                    ),
                ),
            )
        }
        // Page flags are changed only after the transition has reached the target.
        closeRootPage(
            showCenter = showCenterState,
            notificationReturnToHealth = notificationReturnToHealthState,
            showHealth = showHealthState,
            showTaskCenter = showTaskCenterState,
            taskReturnToPhone = taskReturnToPhoneState,
            showPhoneOperations = showPhoneOperationsState,
            showSettings = showSettingsState,
            openUpdatesRequest = openUpdatesRequestState,
            showArena = showArenaState,
            showAudit = showAuditState,
            showLink = showLinkState,
        )
        // Reset only on commit; on cancellation, activeState is handed to the cancel job instead.
        activeState.value = false
    } catch (error: CancellationException) {
        // 手势被取消时，只有在没有新手势开始的情况下才回滚页面。
        if (generation == generationState.value) {
            // The rollback runs in composeScope because this coroutine is being cancelled; the job
            // is stored so that the next gesture can cancel and join it.
            rollbackState.value = composeScope.launch {
                PredictiveBackCancelJob(
                    reducedMotion = reducedMotion,
                    pageMotionState = pageMotionState,
                    pageOnGestureStart = screen,
                    rootSceneMillis = rootSceneMillis,
                    gestureGeneration = generation,
                    pageOriginTracker = pageOriginTracker,
                    predictiveBackGeneration = generationState,
                    predictiveBackActive = activeState,
                )()
            }
        }
        // Rethrown so that cancellation still propagates to the caller's coroutine.
        throw error
    }
}

/**
 * Closes the top-most open root page: the notification centre and the task centre first (each may
 * return to the page it was opened from), then the pages opened from settings, then settings.
 * [openUpdatesRequest] only asks settings to open at its update section, so it stays as it is.
 */
@Suppress("UNUSED_PARAMETER")
internal fun closeRootPage(
    showCenter: MutableState<Boolean>,
    notificationReturnToHealth: MutableState<Boolean>,
    showHealth: MutableState<Boolean>,
    showTaskCenter: MutableState<Boolean>,
    taskReturnToPhone: MutableState<Boolean>,
    showPhoneOperations: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    openUpdatesRequest: MutableState<Int>,
    showArena: MutableState<Boolean>,
    showAudit: MutableState<Boolean>,
    showLink: MutableState<Boolean>,
) {
    // Only the first true branch runs, so one page closes per back. For example, with showCenter
    // and notificationReturnToHealth true and showHealth false, the centre closes and showHealth
    // becomes true; the next back then closes health.
    when {
        showCenter.value -> closeNotificationCenter(showCenter, notificationReturnToHealth, showHealth)
        showTaskCenter.value -> closeTaskCenter(showTaskCenter, taskReturnToPhone, showPhoneOperations)
        showHealth.value -> showHealth.value = false
        showPhoneOperations.value -> showPhoneOperations.value = false
        // Arena, audit and link are checked before the fallback, so settings closes only when none
        // of the pages above is showing.
        showArena.value -> showArena.value = false
        showAudit.value -> showAudit.value = false
        showLink.value -> showLink.value = false
        else -> showSettings.value = false
    }
}
