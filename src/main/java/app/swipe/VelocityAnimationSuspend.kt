package app.swipe

import androidx.compose.ui.geometry.Offset

/** Animates the host's offset state to ([targetX], [targetY]). */
private suspend fun velocityAnimationSuspend(state: SwipeHost, targetX: Float, targetY: Float) {
    // Suspends until the offset reaches this point.
    state.offsetState.animate(Offset(targetX, targetY))
}
