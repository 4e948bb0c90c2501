package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Modifier for a glass panel (dropdown / popup / picker) that is rendered inline.
 *
 * Keeps track of the panel's layout coordinates and, whenever a pointer moves, reports the
 * panel's window bounds, shifted by [LocalGlassPopupOffset], to [LocalPanelBoundsReporter].
 * Pointer events are only observed in the initial pass and are not consumed.
 */
fun Modifier.trackPanelAnchor(): Modifier = composed {
    val report = LocalPanelBoundsReporter.current
    val popupOffset = LocalGlassPopupOffset.current
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    this
        .onGloballyPositioned { coordinates = it }
        .pointerInput(report, popupOffset) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees each move before children can consume it, so the panel
                    // still reports while its contents handle the gesture.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Presses and releases without movement are skipped.
                    if (event.changes.any { it.position != it.previousPosition }) {
                        // Coordinates are null until first layout and skipped once detached.
                        coordinates?.takeIf { it.isAttached }?.boundsInWindow()?.let {
                            // Bounds at (10, 20) with offset (0, 100) report as (10, 120).
                            report(it.translate(popupOffset))
                        }
                    }
                }
            }
        }
}
