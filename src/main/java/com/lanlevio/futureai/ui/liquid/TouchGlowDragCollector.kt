/*
 * Passes each flow value, cast to Offset, to the drag callback held in state.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.FlowCollector

internal class TouchGlowDragCollector<T>(
    private val dragOffsetCallback: State<((Offset) -> Unit)?>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The state is read for each value, so a replaced callback applies at once; null drops the
        // value.
        dragOffsetCallback.value?.invoke(value as Offset)
    }
}
