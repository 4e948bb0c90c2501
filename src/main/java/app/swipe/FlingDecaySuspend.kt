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

/** Moves [anchor] towards [spring], in steps of at most [constants] while not dragging, waiting between steps. */
private suspend fun flingDecaySuspend(
    scope: ScrollScope,
    spring: Ref.FloatRef,
    anchor: Ref.ObjectRef<AnimationState<Float, AnimationVector1D>>,
    dragState: Ref.ObjectRef<DragState>,
    constants: Float,
    interactionSpec: FlingController,
    steps: Float,
    offsetState: SwipeOffsetState,
) {
    var cont = true
    while (cont) {
        cont = false
        val remaining = spring.element - anchor.element.value
        // While dragging, or once the gap is under one step, the whole remainder is scrolled at
        // once.
        if (dragState.element.isDragging || abs(remaining) < constants) {
            interactionSpec.scroll(scope, remaining)
            cont = interactionSpec.waitFrame(dragState, spring, offsetState, anchor, 50L)
        } else {
            // One step in the gap's direction, e.g. remaining -30 and constants 10 gives -10.
            val partial = sign(remaining) * constants
            interactionSpec.scroll(scope, partial)
            anchor.element = anchor.element.copy(value = anchor.element.value + partial)
            // Tween length is the gap divided by steps, capped at 100 ms; e.g. gap 400, steps 2
            // gives 100.
            val clamped = minOf((abs(spring.element - anchor.element.value) / steps).roundToInt(), 100)

            // Requests another pass when a drag starts during the animation
            val onFrame: () -> Unit = {
                if (dragState.element.isDragging) cont = true
            }

            var previous = anchor.element.value
            anchor.element.animateTo(
                spring.element,
                tween(durationMillis = clamped, easing = LinearEasing),
                true,
            ) {
                // animateTo reports absolute values, so only the change per frame is scrolled.
                interactionSpec.scroll(scope, value - previous)
                previous = value
                onFrame()
            }
            if (!cont) {
                // Waits out the part of the 50 ms budget the tween did not use.
                cont = interactionSpec.waitFrame(dragState, spring, offsetState, anchor, 50L - clamped)
            }
        }
    }
}
