package app.swipe

import androidx.compose.ui.geometry.Offset

/** Animates the host's offset state to ([startX], [startY]). */
private suspend fun velocityAnimationSuspend(state: SwipeHost, startX: Float, startY: Float) {
    // Suspends until the offset reaches this point; the start names mark the target.
    state.offsetState.animate(Offset(startX, startY))
}
