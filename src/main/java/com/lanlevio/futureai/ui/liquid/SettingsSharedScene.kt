/*
 * Composition locals carry a shared-transition scope, a visibility scope, a scene key, a duration,
 * an interactive flag and body reveal progress down to settings screens. sharedSettingsContainer
 * reads the first five to wrap a node in shared bounds keyed by the scene key.
 * SettingsOptionsReveal reads the progress and entering flag to fade and slide a column of
 * options. Both scopes must be provided by an enclosing transition, otherwise the container
 * modifier does nothing.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Records state.isMatchFound so tests can check whether the container found its partner on the
 * other scene.
 */
internal val SharedContainerMatched = SemanticsPropertyKey<Boolean>("SharedContainerMatched")

@ExperimentalSharedTransitionApi
internal val LocalSettingsSharedScope =
    compositionLocalOf<SharedTransitionScope?> { null }

internal val LocalSettingsVisibility =
    compositionLocalOf<AnimatedVisibilityScope?> { null }

internal val LocalSettingsSceneKey = compositionLocalOf<String?> { null }

internal val LocalSettingsSceneMillis = compositionLocalOf { LinearNavigationMotion.PAGE_MILLIS }

internal val LocalSettingsInteractive = compositionLocalOf { false }

/**
 * The default is a fixed 1f, so without a provider the reveal shows its content fully opaque with
 * no offset.
 */
internal val LocalSettingsBodyProgress = compositionLocalOf<State<Float>> { mutableStateOf(1f) }

internal val LocalSettingsBodyEntering = compositionLocalOf { false }

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.sharedSettingsContainer(key: String?): Modifier {
    // Returning the receiver unchanged lets screens use this modifier outside any shared
    // transition.
    val scope = LocalSettingsSharedScope.current ?: return this
    val visibility = LocalSettingsVisibility.current ?: return this
    val durationMillis = LocalSettingsSceneMillis.current
    // Without a key or a positive duration the shared bounds are skipped.
    val reduceMotion =
        key == null || durationMillis <= 0 || LocalGlassPrefs.current.reduceMotion
    // The reduce-motion preference also turns the shared bounds off.
    if (reduceMotion) return this
    val interactive = LocalSettingsInteractive.current
    // The two scenes match only when they pass the same key, because the prefix is fixed.
    val state = scope.rememberSharedContentState(key = "settings-container:$key")
    // The transform is rebuilt only when the interactive flag or the duration changes: a linear
    // tween when interactive, a spring otherwise.
    val boundsTransform = remember(interactive, durationMillis) {
        BoundsTransform { _, _ ->
            if (interactive) linearNavigationTween<Rect>(durationMillis) else navigationSpringSpec(durationMillis)
        }
    }
    return with(scope) {
        this@sharedSettingsContainer
            .sharedBounds(
                sharedContentState = state,
                animatedVisibilityScope = visibility,
                enter = EnterTransition.None,
                exit = ExitTransition.None,
                boundsTransform = boundsTransform,
                resizeMode = SharedTransitionScope.ResizeMode.scaleToBounds(
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.Center,
                )
            )
            .testTag("settings-shared-frame:$key")
            .semantics { this[SharedContainerMatched] = state.isMatchFound }
    }
}

@Composable
internal fun SettingsOptionsReveal(
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    val progress = LocalSettingsBodyProgress.current
    val entering = LocalSettingsBodyEntering.current
    Column(
        modifier = modifier.graphicsLayer {
            // Clamping keeps the eased curve inside 0..1; for example, 0.25 eases to 0.15625.
            val value = progress.value.coerceIn(0f, 1f)
            // Smoothstep easing of the reveal progress.
            val eased = value * value * (3f - 2f * value)
            alpha = eased
            // Entering content rises from 10dp below and leaving content from 5dp above; at eased
            // 0.5 the entering offset is 5dp.
            translationY = (if (entering) 10f else -5f).dp.toPx() * (1f - eased)
        },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content()
    }
}
