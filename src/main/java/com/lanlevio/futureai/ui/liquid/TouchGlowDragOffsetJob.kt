/*
 * Streams the offset the content should be drawn at to a callback, emitting again whenever a state
 * read in the block changes. A live drag wins (pressed, dragging and both flags on), then a
 * pending release offset, otherwise the return animation's current value. The callback is read
 * through State, so a newer lambda applies without restarting collection.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.touchGlowDragOffsetJob(
    dragContentOnMove: Boolean,
    enabled: Boolean,
    returnMotion: Animatable<Offset, AnimationVector2D>,
    pressed: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    dragOffset: MutableState<Offset>,
    releasePending: MutableState<Boolean>,
    releaseOffset: MutableState<Offset>,
    dragOffsetCallback: State<(Offset) -> Unit>,
) {
    snapshotFlow {
        if (pressed.value && dragging.value && dragContentOnMove && enabled) {
            dragOffset.value
        } else if (releasePending.value) {
            releaseOffset.value
        } else {
            returnMotion.value
        }
    }.collect { offset ->
        dragOffsetCallback.value.invoke(offset)
    }
}
