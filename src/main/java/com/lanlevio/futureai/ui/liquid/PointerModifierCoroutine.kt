/*
 * Turns Main-pass pointer events into press, position and drag state for a draggable element. Each
 * new press stores its start in origin and a starting offset in gestureBase. Once movement passes
 * touch slop, dragOffset tracks that base plus the movement, and the changes are consumed. On
 * release, a finished drag is passed on through releaseOffset, releasePending and a bumped
 * releaseGeneration, and the live drag state is reset.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.jvm.internal.Ref

private suspend fun AwaitPointerEventScope.pointerModifierCoroutine(
    ownsInteraction: Boolean,
    origin: Ref.ObjectRef<Offset>,
    gestureBase: Ref.ObjectRef<Offset>,
    returnMotion: Animatable<Offset, AnimationVector2D>,
    dragContentOnMove: Boolean,
    dragging: MutableState<Boolean>,
    pressed: MutableState<Boolean>,
    pointerPosition: MutableState<Offset>,
    releasePending: MutableState<Boolean>,
    releaseOffset: MutableState<Offset>,
    dragOffset: MutableState<Offset>,
    releaseGeneration: MutableState<Int>,
) {
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Main)
        val change = event.changes.firstOrNull { candidate -> candidate.pressed }
        // Someone else already consumed the press: drop our own press state.
        if (change?.isConsumed == true && !dragging.value && !ownsInteraction) {
            origin.element = Offset.Unspecified
            pressed.value = false
            pointerPosition.value = Offset.Unspecified
        } else {
            // A fresh press starts from where the content currently sits: the pending release
            // offset if there is one, otherwise the return animation's value.
            if (change != null && !change.previousPressed) {
                origin.element = change.position
                gestureBase.element = if (releasePending.value) releaseOffset.value else returnMotion.value
            }
            if (change != null && origin.element.isSpecified) {
                val delta = change.position - origin.element
                if (
                    dragContentOnMove &&
                    !dragging.value &&
                    delta.getDistance() > viewConfiguration.touchSlop
                ) {
                    // The base is taken again when slop is crossed, so a return animation still
                    // running since the press is picked up at its newest value.
                    gestureBase.element = if (releasePending.value) releaseOffset.value else returnMotion.value
                    dragging.value = true
                }
                if (dragging.value) {
                    // Delta is measured from the press origin. For example, base (10, 0), press at
                    // (50, 50) and pointer at (62, 50) give dragOffset (22, 0).
                    dragOffset.value = gestureBase.element + delta
                    change.consume()
                }
            }
            pressed.value = change != null
            if (change != null) {
                pointerPosition.value = change.position
            }
            // No pressed pointer means the gesture ended. The generation bump lets observers tell
            // successive releases apart even when their offsets are equal.
            if (change == null) {
                origin.element = Offset.Unspecified
                if (dragging.value) {
                    releaseOffset.value = dragOffset.value
                    releasePending.value = true
                    releaseGeneration.value = releaseGeneration.value + 1
                }
                dragging.value = false
                dragOffset.value = Offset.Zero
            }
        }
    }
}
