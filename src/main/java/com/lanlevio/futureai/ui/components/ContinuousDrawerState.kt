/*
 * Tracks a drawer's open fraction, 0 to 1, driven either by a live drag value or by a spring
 * animation. beginDrag captures the current progress, dragBy adds pixel deltas scaled by the
 * measured width, and settle picks open or closed and animates there. A shared generation counter
 * lets newer drags or moves make older settles and animations stop early.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Imperative continuous drawer motion, where 0 is closed and 1 is open. */
@Stable
internal class ContinuousDrawerState(initialOpen: Boolean = false) {
    internal val motion: Animatable<Float, AnimationVector1D> = Animatable(if (initialOpen) 1f else 0f)
    /** Active drag progress, or null while the animation owns the value. */
    private var drag: Float? by mutableStateOf(null)
    /**
     * Bumped by each beginDrag and moveTo, so a stale settle or superseded move can detect it lost
     * ownership.
     */
    private var generation = 0L
    internal var scrimVisible: Boolean by mutableStateOf(initialOpen)
    internal var widthPx by mutableFloatStateOf(Float.NaN)
    internal var flingThresholdPx = 500f
    internal var reducedMotion = false

    /**
     * A live drag value overrides the animation.
     */
    val progress: Float get() = (drag ?: motion.value).coerceIn(0f, 1f)
    val isOpen: Boolean get() = progress > 0f
    val isClosed: Boolean get() = !isOpen
    /** Current horizontal offset in pixels. */
    val currentOffset: Float get() = (progress - 1f) * widthPx

    /** Begins gesture ownership at the current continuous position and returns the new generation. */
    internal fun beginDrag(): Long {
        val startAt = progress
        generation += 1
        scrimVisible = true
        drag = startAt
        return generation
    }

    internal fun dragBy(delta: Float) {
        scrimVisible = true
        // Deltas are ignored until a finite positive width is measured; e.g. 50 px on a 300 px
        // drawer adds about 0.167.
        val width = widthPx.takeIf { it.isFinite() && it > 0f } ?: return
        drag = ((drag ?: progress) + delta / width).coerceIn(0f, 1f)
    }

    internal suspend fun settle(
        velocity: Float = 0f,
        dragGeneration: Long = generation,
    ) {
        if (dragGeneration != generation) return
        // A fast fling toward open opens; otherwise, unless flung toward closed, the position decides.
        val open = velocity > flingThresholdPx || !(velocity < -flingThresholdPx) && progress >= .5f
        // Converts the pixel velocity into progress units, using width 1 when unmeasured.
        val width = widthPx.takeIf { it.isFinite() && it > 0f } ?: 1f
        moveTo(if (open) 1f else 0f, initialVelocity = velocity / width)
    }

    private suspend fun moveTo(target: Float, initialVelocity: Float = 0f) {
        val command = ++generation
        val startProgress = progress
        scrimVisible = true
        // Snapping to the drag position before clearing drag keeps progress continuous with no
        // jump.
        motion.snapTo(startProgress)
        // snapTo suspends, so a newer command may have started meanwhile.
        if (command != generation) return
        drag = null
        if (reducedMotion) {
            motion.snapTo(target)
        } else {
            motion.animateTo(
                targetValue = target,
                animationSpec = spring(dampingRatio = 0.9f, stiffness = 560f),
                initialVelocity = initialVelocity.coerceIn(-8f, 8f),
            )
        }
        // Only the latest command may hide the scrim, and only when it closed the drawer.
        if (command == generation) scrimVisible = target > 0f
    }

    suspend fun open() = moveTo(1f)
    suspend fun close() = moveTo(0f)
}
