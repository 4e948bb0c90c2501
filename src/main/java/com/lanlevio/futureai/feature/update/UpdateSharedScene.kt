/*
 * Defines composition locals that carry a shared-transition scope and an animated-visibility
 * scope, plus the keys and durations for the update screen's hero animation.
 * `updateHeroSharedElement` reads both locals and the glass preferences, then wraps the receiver
 * in `sharedElement`. An ancestor must provide both scopes, and reduced-motion and low-performance
 * preferences must be off; otherwise the modifier comes back unchanged.
 */
package com.lanlevio.futureai.feature.update

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs

/**
 * Null by default, so content composed outside a shared transition can detect that no scope
 * exists.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
internal val LocalUpdateSharedScope =
    compositionLocalOf<SharedTransitionScope?> { null }

internal val LocalUpdateVisibilityScope =
    compositionLocalOf<AnimatedVisibilityScope?> { null }

internal const val UPDATE_HERO_SHARED_KEY = "update-hero-mark"

internal const val UPDATE_HERO_TITLE_KEY = "update-hero-title"

internal const val UPDATE_HERO_TRANSITION_MILLIS = 360

internal const val UPDATE_WELCOME_REVEAL_MILLIS = 360

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun Modifier.updateHeroSharedElement(key: String = UPDATE_HERO_SHARED_KEY): Modifier {
    // If either scope is absent, the receiver is returned as is and no shared animation happens.
    val sharedTransitionScope = LocalUpdateSharedScope.current ?: return this
    val animatedVisibilityScope = LocalUpdateVisibilityScope.current ?: return this
    val prefs = LocalGlassPrefs.current
    if (prefs.reduceMotion || prefs.lowPerformance) return this
    // Elements with the same key in the outgoing and incoming content are matched. The title can
    // pass `UPDATE_HERO_TITLE_KEY` instead of the default.
    val sharedContentState = sharedTransitionScope.rememberSharedContentState(key)
    // Remembered so recompositions reuse one transform. It ignores both bounds and always uses a
    // 360 ms `FastOutSlowInEasing` tween.
    val boundsTransform = remember {
        BoundsTransform { _, _ ->
            tween(
                durationMillis = UPDATE_HERO_TRANSITION_MILLIS,
                easing = FastOutSlowInEasing,
            )
        }
    }
    // `sharedElement` is a member extension of `SharedTransitionScope`, so it needs that scope as
    // receiver.
    return with(sharedTransitionScope) {
        sharedElement(
            sharedContentState = sharedContentState,
            animatedVisibilityScope = animatedVisibilityScope,
            boundsTransform = boundsTransform,
        )
    }
}
