/*
 * Builds navigation animation specs from a duration: a linear tween, or a spring tuned to the page
 * duration.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

fun <T> linearNavigationTween(durationMillis: Int = LinearNavigationMotion.PAGE_MILLIS): TweenSpec<T> =
    tween(
        durationMillis = durationMillis.coerceAtLeast(1),
        easing = LinearEasing,
    )

fun <T> navigationSpringSpec(durationMillis: Int = LinearNavigationMotion.PAGE_MILLIS): SpringSpec<T> {
    // Stiffness grows with the squared ratio, as spring timing goes with 1/√stiffness: 130 ms
    // doubles the scale, giving 2480.
    val durationScale = LinearNavigationMotion.PAGE_MILLIS.toFloat() / durationMillis.coerceAtLeast(1)
    return spring(
        dampingRatio = 0.88f,
        stiffness = 620f * durationScale * durationScale,
    )
}
