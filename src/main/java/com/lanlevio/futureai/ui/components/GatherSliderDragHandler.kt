/*
 * Turns horizontal drags on a slider into value updates. When enabled, it runs
 * detectHorizontalDragGestures and keeps the shared dragging flag true from drag start until the
 * drag ends or is cancelled. Each pointer x is passed to updateSliderAt with the component width
 * and the fixed inset, RTL, range and step settings.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GatherSliderDragHandler(
    private val enabled: Boolean,
    private val dragging: MutableState<Boolean>,
    private val thumbInset: Float,
    private val rtl: Boolean,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val steps: Int,
    private val onValueChangeLatest: State<(Float) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no gesture detection runs, so dragging is never set and updateSliderAt is
        // never called.
        if (enabled) {
            detectHorizontalDragGestures(
                onDragStart = { offset ->
                    dragging.value = true
                    updateSliderAt(
                        thumbInset,
                        rtl,
                        valueRange,
                        steps,
                        onValueChangeLatest,
                        offset.x,
                        size.width
                    )
                },
                onDragEnd = { dragging.value = false },
                onDragCancel = { dragging.value = false }
            ) { change, _ ->
                change.consume()
                // Each movement consumes the change and reports the pointer's current x, not the
                // start point, so the value follows the finger for the whole drag.
                updateSliderAt(
                    thumbInset,
                    rtl,
                    valueRange,
                    steps,
                    onValueChangeLatest,
                    change.position.x,
                    size.width
                )
            }
        }
    }
}
