/*
 * Moves an animation anchor toward a target value, passing each increment to the controller's
 * scroll, and repeats passes until none is requested. While dragging, or when the gap is under
 * maxStep, it scrolls the whole gap and waits a frame. Otherwise it jumps one maxStep, then
 * animates the rest linearly over a short duration.
 */
package app.swipe

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.copy
import androidx.compose.animation.core.tween
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/** Moves [anchor] towards [target], in steps of at most [maxStep] while not dragging, waiting between steps. */
private suspend fun flingDecaySuspend(
    scope: ScrollScope,
    target: Ref.FloatRef,
    anchor: Ref.ObjectRef<AnimationState<Float, AnimationVector1D>>,
    dragState: Ref.ObjectRef<DragState>,
    maxStep: Float,
    controller: FlingController,
    steps: Float,
    offsetState: SwipeOffsetState,
) {
    var cont = true
    while (cont) {
        // Ends the loop unless waitFrame or a drag seen during the animation asks for another
        // pass.
        cont = false
        val remaining = target.element - anchor.element.value
        if (dragState.element.isDragging || abs(remaining) < maxStep) {
            controller.scroll(scope, remaining)
            cont = controller.waitFrame(dragState, target, offsetState, anchor, 50L)
        } else {
            // One step in the gap's direction, e.g. remaining -30 and maxStep 10 gives -10.
            val partial = sign(remaining) * maxStep
            controller.scroll(scope, partial)
            anchor.element = anchor.element.copy(value = anchor.element.value + partial)
            // Duration in ms is the remaining gap divided by steps, rounded and capped at 100;
            // e.g. gap 500 and steps 2 give 250, capped to 100.
            val clamped = minOf((abs(target.element - anchor.element.value) / steps).roundToInt(), 100)

            // Requests another pass when a drag starts during the animation
            val onFrame: () -> Unit = {
                if (dragState.element.isDragging) cont = true
            }

            var previous = anchor.element.value
            anchor.element.animateTo(
                target.element,
                tween(durationMillis = clamped, easing = LinearEasing),
                true,
            ) {
                // Scrolls only the change since the last frame, so the scrolls add up to the
                // animated distance.
                controller.scroll(scope, value - previous)
                previous = value
                onFrame()
            }
            if (!cont) {
                // The wait is the 50 ms used elsewhere, minus the animation's duration.
                cont = controller.waitFrame(dragState, target, offsetState, anchor, 50L - clamped)
            }
        }
    }
}
