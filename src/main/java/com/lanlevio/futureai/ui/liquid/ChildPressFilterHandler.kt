/*
 * Hosts the child-press filter loop inside a pointer input block. That loop never returns, so this
 * handler suspends until the pointer input coroutine is cancelled.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.childPressFilterHandler(
    dragging: MutableState<Boolean>,
    childOwnsPress: MutableState<Boolean>,
    pressed: MutableState<Boolean>,
    dragOffset: MutableState<Offset>,
    pointerPosition: MutableState<Offset>,
) {
    awaitPointerEventScope {
        childPressFilterCoroutine(
            dragging = dragging,
            childOwnsPress = childOwnsPress,
            pressed = pressed,
            dragOffset = dragOffset,
            pointerPosition = pointerPosition,
        )
    }
}
