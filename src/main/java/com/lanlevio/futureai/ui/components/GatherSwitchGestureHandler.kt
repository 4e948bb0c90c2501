/*
 * Drives a toggle switch from raw pointer events. Each gesture emits a press to the interaction
 * source and then becomes one of three things: a horizontal drag of the thumb, a cancel caused by
 * vertical movement, or a tap. During a drag, thumb position is written to dragProgress as a value
 * from 0 to 1. On release, a tap flips the state, while a drag snaps to whichever side the thumb
 * passed halfway to and sets releaseTarget. The press ends with a Release or Cancel emission, and
 * any caught error is rethrown only after that cleanup.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class GatherSwitchGestureHandler(
    private val interactive: Boolean,
    private val source: MutableInteractionSource,
    private val trackWidthPx: Float,
    private val travelPx: Float,
    private val rtl: Boolean,
    private val dragProgress: MutableState<Float?>,
    private val checkedLatest: State<Boolean>,
    private val releaseTarget: MutableState<Boolean?>,
    private val onCheckedChangeLatest: State<((Boolean) -> Unit)?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (interactive) {
            awaitEachGesture {
                // Maps an x position to 0..1 along the thumb's travel, mirrored for RTL.
                fun progressAt(x: Float): Float {
                    // leftX centres the track in the component, and start adds half the slack
                    // between track and travel. For width 100, track 52 and travel 20: leftX is
                    // 24, start is 40, and x 50 gives 0.5.
                    val leftX = (size.width - trackWidthPx) / 2f
                    val start = leftX + (trackWidthPx - travelPx) / 2f
                    val raw = ((x - start) / travelPx).coerceIn(0f, 1f)
                    return if (rtl) 1f - raw else raw
                }

                // requireUnconsumed = false lets the gesture begin even when another handler has
                // already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                val press = PressInteraction.Press(down.position)
                source.tryEmit(press)
                var dragging = false
                var cancelled = false
                var released = false
                var failure: Throwable? = null
                
                try {
                    while (!released && !cancelled) {
                        val event = awaitPointerEvent()
                        // If the original pointer is missing from the event, the loop ends with
                        // released still false, which is treated as a cancel below.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (change.pressed) {
                            val offset = change.position - down.position
                            when {
                                // A drag starts only when horizontal movement exceeds touch slop
                                // and outweighs vertical movement. Progress is first seeded from
                                // the down point, then updated with the current position.
                                !dragging &&
                                    abs(offset.x) > viewConfiguration.touchSlop &&
                                    abs(offset.x) > abs(offset.y) -> {
                                    dragging = true
                                    dragProgress.value = progressAt(down.position.x)
                                }
                                // Vertical movement past slop before any drag ends the gesture
                                // without toggling or consuming the change.
                                !dragging && abs(offset.y) > viewConfiguration.touchSlop -> {
                                    cancelled = true
                                }
                                else -> Unit
                            }
                            if (dragging) {
                                change.consume()
                                dragProgress.value = progressAt(change.position.x)
                            }
                        } else {
                            released = true
                            try {
                                if (!dragging) {
                                    val checked = checkedLatest.value
                                    onCheckedChangeLatest.value?.invoke(!checked)
                                } else {
                                    val checked = checkedLatest.value
                                    // With no recorded progress, the current state's end is used,
                                    // so next equals checked and nothing changes. If progress is
                                    // 0.6 while unchecked, next becomes true.
                                    val next = (dragProgress.value ?: if (checked) 1f else 0f) >= .5f
                                    if (next != checked) {
                                        // The target and the snapped end are written before the
                                        // callback runs.
                                        releaseTarget.value = next
                                        dragProgress.value = if (next) 1f else 0f
                                        onCheckedChangeLatest.value?.invoke(next)
                                    } else {
                                        releaseTarget.value = null
                                        dragProgress.value = null
                                    }
                                }
                            } catch (error: Throwable) {
                                // A callback failure is kept rather than thrown here, so released
                                // stays true and the Release is still emitted.
                                failure = error
                            }
                        }
                    }
                } catch (error: Throwable) {
                    failure = error
                }
                
                source.tryEmit(if (released) PressInteraction.Release(press) else PressInteraction.Cancel(press))
                // After a cancel or a lost pointer, the shared drag state is cleared. After a
                // release, it was already set in the release branch.
                if (cancelled || !released) {
                    releaseTarget.value = null
                    dragProgress.value = null
                }
                failure?.let { throw it }
            }
        }
    }
}
