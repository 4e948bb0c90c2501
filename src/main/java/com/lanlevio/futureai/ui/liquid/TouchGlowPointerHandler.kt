/*
 * Pointer-input handler for the touch glow. It runs one drag block inside awaitPointerEventScope,
 * shares the gesture origin and base offset through Ref boxes, and writes the caller's
 * MutableState fields. When the block ends, normally or by cancellation, the finally step turns
 * any drag still in progress into a pending release and resets press, drag and pointer state.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.jvm.internal.Ref

private class TouchGlowPointerHandler(
    private val ownsInteraction: Boolean,
    private val returnMotion: Animatable<Offset, AnimationVector2D>,
    private val dragContentOnMove: Boolean,
    private val dragging: MutableState<Boolean>,
    private val pressed: MutableState<Boolean>,
    private val pointerPosition: MutableState<Offset>,
    private val releasePending: MutableState<Boolean>,
    private val releaseOffset: MutableState<Offset>,
    private val dragOffset: MutableState<Offset>,
    private val releaseGeneration: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Ref boxes let the drag block change origin and base across events; they are created per
        // invoke call, so each start begins unspecified and at zero.
        val origin = Ref.ObjectRef<Offset>().apply { element = Offset.Unspecified }
        val gestureBase = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
        try {
            awaitPointerEventScope(
                TouchGlowDragBlock(
                    ownsInteraction = ownsInteraction,
                    origin = origin,
                    gestureBase = gestureBase,
                    returnMotion = returnMotion,
                    dragContentOnMove = dragContentOnMove,
                    dragging = dragging,
                    pressed = pressed,
                    pointerPosition = pointerPosition,
                    releasePending = releasePending,
                    releaseOffset = releaseOffset,
                    dragOffset = dragOffset,
                    releaseGeneration = releaseGeneration,
                ),
            )
        } finally {
            if (dragging.value) {
                // Copy the offset before it is zeroed below; bumping releaseGeneration marks a new
                // release even when the offset equals the previous one.
                releaseOffset.value = dragOffset.value
                releasePending.value = true
                releaseGeneration.value = releaseGeneration.value + 1
            }
            pressed.value = false
            dragging.value = false
            dragOffset.value = Offset.Zero
            pointerPosition.value = Offset.Unspecified
        }
    }
}
