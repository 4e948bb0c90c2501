/*
 * Smoothly moves a theme from one LiquidSpec to the next, with every color, alpha and material
 * value easing toward the new target instead of jumping. animateLiquidTheme makes one Compose
 * animate*AsState call per animated field, and animateMaterial does the same for the fields inside
 * each material. All of them share one timing rule from motionSpec: an instant switch when
 * reduceMotion is set, otherwise a 280 ms tween. Compose remembers animation state by call
 * position, so these calls must stay unconditional and in a fixed order across recompositions.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Animates the colors, alphas and materials of a LiquidSpec; all other
 * properties are taken from the target unchanged.
 */
@Composable
fun animateLiquidTheme(
    target: LiquidSpec,
    reduceMotion: Boolean,
): LiquidSpec {
    // copy keeps every property not listed from target as it is, so those properties change at
    // once; only the listed fields lag behind a theme change. Every call here runs on each
    // composition, which keeps each field tied to its own remembered animation state.
    return target.copy(
        ambientTop = transitionColor(target.ambientTop, reduceMotion, "theme-top"),
        ambientMiddle = transitionColor(target.ambientMiddle, reduceMotion, "theme-middle"),
        ambientBottom = transitionColor(target.ambientBottom, reduceMotion, "theme-bottom"),
        blobPrimary = transitionColor(target.blobPrimary, reduceMotion, "theme-glow-primary"),
        blobSecondary = transitionColor(target.blobSecondary, reduceMotion, "theme-glow-secondary"),
        blobTertiary = transitionColor(target.blobTertiary, reduceMotion, "theme-glow-tertiary"),
        backdropTextureAlpha = animateFloatAsState(
            targetValue = target.backdropTextureAlpha,
            animationSpec = motionSpec(reduceMotion),
            label = "theme-texture-alpha",
        ).value,
        text = transitionColor(target.text, reduceMotion, "theme-text"),
        muted = transitionColor(target.muted, reduceMotion, "theme-muted"),
        accent = transitionColor(target.accent, reduceMotion, "theme-accent"),
        accentBright = transitionColor(target.accentBright, reduceMotion, "theme-accent-bright"),
        cyan = transitionColor(target.cyan, reduceMotion, "theme-secondary-accent"),
        success = transitionColor(target.success, reduceMotion, "theme-success"),
        danger = transitionColor(target.danger, reduceMotion, "theme-danger"),
        warning = transitionColor(target.warning, reduceMotion, "theme-warning"),
        surfaceTint = transitionColor(target.surfaceTint, reduceMotion, "theme-surface"),
        surfaceTintAlpha = animateFloatAsState(
            targetValue = target.surfaceTintAlpha,
            animationSpec = motionSpec(reduceMotion),
            label = "theme-surface-alpha",
        ).value,
        surfaceEdge = transitionColor(target.surfaceEdge, reduceMotion, "theme-edge"),
        codeBlockBackground = transitionColor(target.codeBlockBackground, reduceMotion, "theme-code-background"),
        codeBlockHeader = transitionColor(target.codeBlockHeader, reduceMotion, "theme-code-header"),
        codeText = transitionColor(target.codeText, reduceMotion, "theme-code-text"),
        clear = animateMaterial(target.clear, reduceMotion, "theme-clear"),
        frosted = animateMaterial(target.frosted, reduceMotion, "theme-frosted"),
        liquid = animateMaterial(target.liquid, reduceMotion, "theme-liquid"),
        dark = animateMaterial(target.dark, reduceMotion, "theme-dark"),
        accentGlass = animateMaterial(target.accentGlass, reduceMotion, "theme-accent-glass"),
    )
}

/**
 * On first composition this returns target unchanged. When target later differs, it returns the
 * in-between color for the current frame, and the caller recomposes each frame until the animation
 * settles.
 */
@Composable
private fun transitionColor(target: Color, reduceMotion: Boolean, label: String): Color {
    // The label only names the animation for inspection tooling and has no effect on the values
    // produced.
    return animateColorAsState(
        targetValue = target,
        animationSpec = motionSpec(reduceMotion),
        label = label,
    ).value
}

/**
 * The label prefix gives each nested animation its own name, for example "theme-frosted" becomes
 * "theme-frosted-tint-alpha". Seven material fields are animated; any other LiquidMaterialSpec
 * field is copied from spec unchanged.
 */
@Composable
private fun animateMaterial(spec: LiquidMaterialSpec, reduceMotion: Boolean, label: String): LiquidMaterialSpec {
    return spec.copy(
        tint = transitionColor(spec.tint, reduceMotion, "$label-tint"),
        tintAlpha = animateFloatAsState(
            targetValue = spec.tintAlpha,
            animationSpec = motionSpec(reduceMotion),
            label = "$label-tint-alpha",
        ).value,
        edgeHighlight = transitionColor(spec.edgeHighlight, reduceMotion, "$label-edge"),
        edgeAlpha = animateFloatAsState(
            targetValue = spec.edgeAlpha,
            animationSpec = motionSpec(reduceMotion),
            label = "$label-edge-alpha",
        ).value,
        blurDp = animateFloatAsState(
            targetValue = spec.blurDp,
            animationSpec = motionSpec(reduceMotion),
            label = "$label-blur",
        ).value,
        specularAlpha = animateFloatAsState(
            targetValue = spec.specularAlpha,
            animationSpec = motionSpec(reduceMotion),
            label = "$label-specular",
        ).value,
        refractionBandDp = animateFloatAsState(
            targetValue = spec.refractionBandDp,
            animationSpec = motionSpec(reduceMotion),
            label = "$label-refraction",
        ).value,
    )
}

/**
 * T is inferred from each call site, so one helper serves both Color and Float animations. When
 * reduceMotion is false, blurDp moving from 20 to 8 takes 280 ms, changing fast at first and
 * slowly near the end. When it is true, snap jumps straight to 8.
 */
private fun <T> motionSpec(reduceMotion: Boolean) =
    if (reduceMotion) snap<T>() else tween<T>(durationMillis = 280, easing = FastOutSlowInEasing)
