package app.swipe

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import java.util.concurrent.CancellationException
import kotlin.math.abs

/** Inertial settle entrypoint: runs a decay animation whilst velocity exceeds threshold. */
private suspend fun swipeSettleSuspend(
    velocity: Float,
    spec: SwipeSpec,
    decay: SwipeSettleDecay,
): Float {
    // Speeds of 1 or less, and NaN, skip the decay and come back unchanged.
    if (!(abs(velocity) > 1f)) return velocity

    var lastVelocity = velocity
    var previous = 0f
    val animator = AnimationState(initialValue = 0f, initialVelocity = velocity)
    try {
        animator.animateDecay(spec.config) {
            // Decay values build up from 0, so only the gain since the last frame is scrolled.
            val delta = value - previous
            decay.scrollBy(delta)
            previous = value
            lastVelocity = this.velocity
        }
    } catch (_: CancellationException) {
        // Cancelled (user grabbed a card) — read the partial velocity
        lastVelocity = animator.velocity
    }
    return lastVelocity
}
