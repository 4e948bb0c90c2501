@file:OptIn(ExperimentalSharedTransitionApi::class)

package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.snap
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics

internal const val ROOT_PAGE_HEADER_KEY = "root-page-header"
/**
 * A null default means there is no shared scene, and sharedRootContainer then returns its modifier
 * unchanged.
 */
internal val LocalRootSharedScope = compositionLocalOf<SharedTransitionScope?> { null }
internal val LocalRootVisibility = compositionLocalOf<AnimatedVisibilityScope?> { null }
internal val LocalRootSceneKey = compositionLocalOf<String?> { null }
internal val LocalRootSceneProgress = compositionLocalOf { 1f }
/** Lets a screen report the route whose hero is starting. */
internal val LocalRootHeroReporter = compositionLocalOf<(String) -> Unit> { {} }
internal val LocalRootHeroActive = compositionLocalOf { false }
internal val LocalRootInteractive = compositionLocalOf { false }

/**
 * Maps the "settings-welcome" key onto the "settings" destination; every other key is
 * returned unchanged.
 */
internal fun rootHeroDestination(key: String): String =
    if (key == "settings-welcome") "settings" else key

/** True when the routes differ and one of them is the direct parent of the other. */
internal fun rootTransitionHasSharedSource(
    from: String,
    to: String,
    parents: Map<String, String>,
): Boolean =
    from != to && (parents[to] == from || parents[from] == to)

/**
 * Wraps [action] so that [route], when given, is first reported to [LocalRootHeroReporter].
 */
@Composable
fun rootHeroAction(route: String?, action: () -> Unit): () -> Unit {
    val reporter = LocalRootHeroReporter.current
    // The same lambda is returned until the route, reporter or action changes.
    return remember(route, reporter, action) {
        {
            // The route is reported before the action runs.
            if (route != null) reporter(route)
            action()
        }
    }
}

/**
 * Registers a whole top-level root body as one shared root frame. The modifier is returned
 * unchanged when there is no shared or visibility scope, no route, or reduced motion is on.
 */
@Composable
fun Modifier.sharedRootContainer(route: String?): Modifier {
    val shared = LocalRootSharedScope.current ?: return this
    val visibility = LocalRootVisibility.current ?: return this
    if (route == null || LocalGlassPrefs.current.reduceMotion) return this
    // Interactive navigation moves the frame with a linear tween, otherwise with a spring.
    val interactive = LocalRootInteractive.current
    // The key carries only the route, so a match is found when the leaving and entering content
    // register the same route.
    val state = shared.rememberSharedContentState(key = "root-frame:$route")
    // Keyed on interactive so the transform is rebuilt when the navigation mode changes.
    val frameMotion = remember(interactive) {
        BoundsTransform { _, _ ->
            if (interactive) linearNavigationTween(LinearNavigationMotion.PAGE_MILLIS) else navigationSpringSpec(LinearNavigationMotion.PAGE_MILLIS)
        }
    }
    // The body keeps its own layout and is scaled to fit the animating bounds, keeping its aspect
    // ratio and staying centred.
    val containerScale = ContentScale.Fit
    val containerAlignment = Alignment.Center
    return with(shared) {
        // Enter and exit fades snap, so the frame's content switches at once and only its bounds
        // animate.
        this@sharedRootContainer.sharedBounds(
            sharedContentState = state,
            animatedVisibilityScope = visibility,
            enter = fadeIn(animationSpec = snap()),
            exit = fadeOut(animationSpec = snap()),
            boundsTransform = frameMotion,
            resizeMode = SharedTransitionScope.ResizeMode.scaleToBounds(
                contentScale = containerScale,
                alignment = containerAlignment,
            ),
        )
    }.semantics {
        set(SharedContainerMatched, state.isMatchFound)
    }
}
