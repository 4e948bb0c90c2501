/*
 * Mirrors pointer input into two shared states: each event seen in the Initial pass moves the
 * position to its first change, and pressed stays true while any pointer is down. Ending or
 * cancelling the input coroutine resets both states, so readers see no touch.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tracks pointer position and pressed state; both are reset when the gesture scope ends.
internal class GlassSurfacePointerHandler(
    private val pointerPosition: MutableState<Offset>,
    private val pressed: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        try {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees events before child handlers, and nothing here
                    // consumes them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.firstOrNull()?.let { change ->
                        pointerPosition.value = change.position
                    }
                    pressed.value = event.changes.any { it.pressed }
                }
            }
        } finally {
            pressed.value = false
            pointerPosition.value = Offset.Unspecified
        }
    }
}
