/*
 * Declares composition-local hooks for reporting and reading page and panel origins, a modifier
 * that feeds size and press positions into a PageOriginTracker, and a vertical slide-plus-scale
 * page transition. The locals default to no-op reporters and empty providers, so code reading them
 * without a provider still runs but gets nothing back. trackPageOrigins supplies the raw pointer
 * positions, and gatherPageTransition takes a TransformOrigin that sets where its scaling pivots.
 * Direction picks mirrored offsets, scales and z-order, so back navigation reverses the forward
 * motion.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Without a provider, reported offsets are silently dropped.
 */
val LocalPageOriginReporter: ProvidableCompositionLocal<(Offset) -> Unit> = compositionLocalOf { {} }

val LocalPageBackOriginReporter: ProvidableCompositionLocal<(Offset) -> Unit> = compositionLocalOf { {} }

/**
 * Defaults to Offset.Zero; the bounds provider below defaults to null, meaning no bounds are
 * known.
 */
val LocalPanelOriginProvider: ProvidableCompositionLocal<() -> Offset> = compositionLocalOf { { Offset.Zero } }

val LocalPanelBoundsProvider: ProvidableCompositionLocal<() -> Rect?> = compositionLocalOf { { null } }

val LocalPanelBoundsReporter: ProvidableCompositionLocal<(Rect) -> Unit> = compositionLocalOf { {} }

/** Feeds the node's size and the position of each press or release into [tracker]. */
fun Modifier.trackPageOrigins(tracker: PageOriginTracker): Modifier =
    onSizeChanged(tracker::resize).pointerInput(tracker) {
        awaitPointerEventScope {
            while (true) {
                // Initial pass sees the event as it travels from parent to children, before any
                // descendant handles it.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only a change whose pressed state flipped, a press or a release, is recorded;
                // plain moves are skipped, and at most one change per event is kept.
                event.changes.firstOrNull { it.pressed != it.previousPressed }?.let { change ->
                    tracker.record(change.position)
                }
            }
        }
    }

fun <S> AnimatedContentTransitionScope<S>.gatherPageTransition(
    forward: Boolean,
    reducedMotion: Boolean,
    durationScale: Float = 1f,
    origin: TransformOrigin = TransformOrigin.Center,
    interactive: Boolean = false,
): ContentTransform = if (reducedMotion || durationScale <= 0f) {
    // Reduced motion or a zero or negative scale swaps instantly with no animation.
    EnterTransition.None togetherWith ExitTransition.None
} else {
    // A tiny scale whose product rounds to 0 still yields 1 ms, since an animation needs a
    // positive duration.
    val durationMillis = (LinearNavigationMotion.PAGE_MILLIS * durationScale).roundToInt().coerceAtLeast(1)
    // Offsets are fractions of content height: going forward on a 1000 px page, the new page
    // starts 85 px below and the old one leaves 35 px upward; backward mirrors this.
    val fromOffset = if (forward) 0.085f else -0.035f
    val toOffset = if (forward) -0.035f else 0.085f
    val offsetSpec: FiniteAnimationSpec<IntOffset> =
        if (interactive) linearNavigationTween(durationMillis) else navigationSpringSpec(durationMillis)
    val scaleSpec: FiniteAnimationSpec<Float> =
        if (interactive) linearNavigationTween(durationMillis) else navigationSpringSpec(durationMillis)
    // Forward, the entering page grows from 0.968 while the leaving one shrinks to 0.992; backward
    // swaps the two values.
    val fromScale = if (forward) 0.968f else 0.992f
    val toScale = if (forward) 0.992f else 0.968f
    (
        slideInVertically(offsetSpec) { (it * fromOffset).roundToInt() } +
            scaleIn(scaleSpec, initialScale = fromScale, transformOrigin = origin) togetherWith
            slideOutVertically(offsetSpec) { (it * toOffset).roundToInt() } +
            scaleOut(scaleSpec, targetScale = toScale, transformOrigin = origin) using
            SizeTransform(clip = true)
        ).apply {
        // Forward draws the incoming page over the old one; backward draws it beneath, so the
        // departing page covers it.
        targetContentZIndex = if (forward) 1f else -1f
    }
}
