/*
 * Watches pointer events in the Final pass, after children have had their turn to consume them.
 * When a pressed change arrives already consumed and no drag is active, it hands the press to a
 * child and clears the shared press, drag and position state. That ownership is released only once
 * no pointer is pressed.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.childPressFilterCoroutine(
    dragging: MutableState<Boolean>,
    childOwnsPress: MutableState<Boolean>,
    pressed: MutableState<Boolean>,
    dragOffset: MutableState<Offset>,
    pointerPosition: MutableState<Offset>,
) {
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Final)
        // A pressed change that was already consumed means a child handled the press.
        val pressDown = event.changes.any { change ->
            change.pressed && change.isConsumed
        }
        // An active drag keeps its state even when a child consumes a later change.
        if (pressDown && !dragging.value) {
            childOwnsPress.value = true
            pressed.value = false
            dragging.value = false
            dragOffset.value = Offset.Zero
            pointerPosition.value = Offset.Unspecified
        } else if (event.changes.none { change -> change.pressed }) {
            childOwnsPress.value = false
        }
    }
}
