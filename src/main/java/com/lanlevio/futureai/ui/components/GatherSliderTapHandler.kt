/*
 * Sets a slider's value from a single tap. When enabled, it runs detectTapGestures and passes the
 * tap's x and the component width to updateSliderAt with the same inset, RTL, range and step
 * settings the drag handler takes.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GatherSliderTapHandler(
    private val enabled: Boolean,
    private val thumbInset: Float,
    private val rtl: Boolean,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val steps: Int,
    private val onValueChangeLatest: State<(Float) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A disabled handler detects no taps and leaves the value alone.
        if (enabled) {
            detectTapGestures { offset ->
                updateSliderAt(
                    thumbInset,
                    rtl,
                    valueRange,
                    steps,
                    onValueChangeLatest,
                    offset.x,
                    size.width
                )
            }
        }
    }
}
