/*
 * Keeps window focus as a value fixed at construction together with the shared touch-glow states,
 * so each call acts on that captured flag rather than on live focus.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class TouchGlowFocusLossBlock(
    private val windowFocused: Boolean,
    private val dragging: MutableState<Boolean>,
    private val dragOffset: MutableState<Offset>,
    private val releaseOffset: MutableState<Offset>,
    private val releasePending: MutableState<Boolean>,
    private val releaseGeneration: MutableState<Int>,
    private val pressed: MutableState<Boolean>,
    private val pointerPosition: MutableState<Offset>,
) {

    // On focus loss an active drag is handed over to the release animation and touch state is cleared.
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!windowFocused) {
            if (dragging.value) {
                // The last drag offset becomes the point the release animation starts from.
                releaseOffset.value = dragOffset.value
                releasePending.value = true
                // Each focus-loss release gets a new generation number; for example, 3 becomes 4.
                releaseGeneration.value =
                    releaseGeneration.value + 1
            }
            // These resets run even without an active drag, leaving Zero and Unspecified as the
            // idle values.
            pressed.value = false
            dragging.value = false
            dragOffset.value = Offset.Zero
            pointerPosition.value = Offset.Unspecified
        }
    }
}
