/*
 * Shows a dialog whose sheet grows from an anchor rectangle, or from a default frame near the
 * bottom, into a centred panel, and shrinks back before it is dismissed. One Animatable progress
 * value from 0 to 1 drives the frame's position and size, corner radius, shadow, scrim alpha,
 * content alpha and, on API 31+, the window's blur-behind radius. Every exit goes through the
 * close lambda: the scrim tap, the dialog's dismiss request and the content itself all call it,
 * and it sets the closing flag. The LaunchedEffect keyed on that flag then animates back to 0,
 * runs the queued action and calls onDismiss. Progress is read inside the offset, layer, draw and
 * layout lambdas rather than in composition.
 */
package com.lanlevio.futureai.ui.components

import android.os.Build
import android.view.WindowManager

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

import com.lanlevio.futureai.ui.liquid.LinearNavigationMotion
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.linearNavigationTween
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun GatherMorphingSheet(
    anchorBounds: Rect? = null,
    onDismiss: () -> Unit,
    content: @Composable (close: (afterClose: () -> Unit) -> Unit) -> Unit
) {
    val spec = LocalLiquidSpec.current
    val reduceMotion = LocalGlassPrefs.current.reduceMotion
    // Under reduced motion the value starts at 1f, so the sheet appears already open and the
    // opening branch below only snaps to the same value.
    val progress = remember { Animatable(if (reduceMotion) 1f else 0f) }
    val progressState = progress.asState()
    // Nothing shown here sets this back to false, so a sheet closes at most once; later close
    // calls are ignored and the first afterClose wins.
    var closing by remember { mutableStateOf(false) }
    // Action queued by a close request, run once the collapse has settled.
    var pendingClose by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The effect below is not keyed on onDismiss, so it reads the latest callback through this
    // state instead of the one captured when it launched.
    val latestDismiss by rememberUpdatedState(onDismiss)

    // Called by the content to start the collapse; afterClose runs once it has settled.
    val close: (afterClose: () -> Unit) -> Unit = remember {
        { after: () -> Unit ->
            if (!closing) {
                pendingClose = after
                // Both values are set in the same step, so the action is already queued when the
                // change to closing restarts the keyed effect.
                closing = true
            }
        }
    }

    // Opening animates to 1f, closing back to 0f followed by the queued action
    // and the dismiss callback. Under reduced motion the value snaps instead.
    LaunchedEffect(closing, reduceMotion) {
        if (!closing) {
            if (reduceMotion) {
                progress.snapTo(1f)
            } else {
                progress.animateTo(
                    targetValue = 1f,
                    animationSpec = linearNavigationTween(LinearNavigationMotion.PANEL_MILLIS)
                )
            }
        } else {
            if (reduceMotion) {
                progress.snapTo(0f)
            } else {
                // The full panel duration, the current progress and false go to remainingMillis,
                // and its result is the length of the collapse tween.
                val remainingMs = LinearNavigationMotion.remainingMillis(LinearNavigationMotion.PANEL_MILLIS, progress.value, false)
                progress.animateTo(
                    targetValue = 0f,
                    animationSpec = linearNavigationTween(remainingMs)
                )
            }
            // Animation settled → fire the queued action then dismiss.
            pendingClose?.let { action ->
                pendingClose = null
                action()
                latestDismiss()
            }
        }
    }

    // A dismiss request from the dialog runs the close animation first.
    val dismissRequest: () -> Unit = remember { { close {} } }

    // With the default width off and decorFitsSystemWindows false, the content fills the whole
    // window and the system bar insets are read by hand below.
    Dialog(
        onDismissRequest = dismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val view = LocalView.current
        // The window is null when the parent is not a DialogWindowProvider; every window call
        // below is guarded for that case.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        val density = LocalDensity.current

        // Keep the dialog window transparent and undimmed so only the scrim and
        // the sheet are drawn; on API 31+ blur-behind is enabled at radius 0.
        DisposableEffect(dialogWindow) {
            dialogWindow?.apply {
                // Animations are turned off so the platform's dialog enter and exit transitions
                // don't play on top of the morph.
                setWindowAnimations(0)
                setDimAmount(0f)
                setBackgroundDrawableResource(android.R.color.transparent)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                    attributes = attributes?.apply {
                        blurBehindRadius = 0
                    }
                }
            }
            // On disposal the blur flag is cleared and the radius reset, so the blur set by the
            // progress effect does not stay on the window.
            onDispose {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                    if (dialogWindow != null) {
                        dialogWindow.attributes = dialogWindow.attributes?.apply {
                            blurBehindRadius = 0
                        }
                    }
                }
                dialogWindow?.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }

        // Bar insets in pixels; for example a 72 px status bar and a 48 px navigation bar.
        val statusBarTopPx = WindowInsets.statusBars.getTop(density).toFloat()
        val navigationBarBottomPx = WindowInsets.navigationBars.getBottom(density).toFloat()

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
        ) {
            // These constraints come after imePadding, so an open keyboard shrinks the height and
            // every target below is recomputed.
            val containerWidthPx = constraints.maxWidth.toFloat()
            val containerHeightPx = constraints.maxHeight.toFloat()
            val touchSpacingPx = with(density) { 14.dp.toPx() }

            // Target positions
            val targetWidthPx = minOf(
                containerWidthPx - (touchSpacingPx * 2),
                with(density) { 480.dp.toPx() }
            ).coerceAtLeast(1f)
            // Example with a 2400 px tall container and the bars above: 2400 − 72 − 48 − 84 =
            // 2196, giving a target height of 2064.24 and a target top of 114 + 65.88 = 179.88;
            // the left is (1080 − 996) / 2 = 42.
            val safeScreenHeightPx = (containerHeightPx - statusBarTopPx - navigationBarBottomPx - (touchSpacingPx * 2))
                .coerceAtLeast(1f)
            val targetHeightPx = 0.94f * safeScreenHeightPx
            val targetLeftPx = (containerWidthPx - targetWidthPx) / 2f
            val targetTopPx = statusBarTopPx + touchSpacingPx + (safeScreenHeightPx - targetHeightPx) / 2f

            // Start from the caller's anchor when it has a size; otherwise from a
            // small frame near the bottom centre.
            val startRect = anchorBounds?.takeIf {
                it.right - it.left > 0f && it.bottom - it.top > 0f
            } ?: Rect(
                left = containerWidthPx * 0.35f,
                top = containerHeightPx * 0.72f,
                right = containerWidthPx * 0.65f,
                bottom = containerHeightPx * 0.78f
            )
            // The target size is rounded for the fixed constraints the content is measured with,
            // and it is kept at least 1 px.
            val targetWidthInt = targetWidthPx.roundToInt().coerceAtLeast(1)
            val targetHeightInt = targetHeightPx.roundToInt().coerceAtLeast(1)

            // The brushes are rebuilt only when their theme colours change, not on every animation
            // frame.
            val tintBrush = remember(spec.surfaceTint, spec.ambientMiddle) {
                Brush.verticalGradient(
                    listOf(spec.surfaceTint, spec.ambientMiddle, spec.surfaceTint)
                )
            }
            val edgeBrush = remember(spec.surfaceEdge) {
                Brush.linearGradient(
                    listOf(
                        spec.surfaceEdge.copy(alpha = 0.32f),
                        spec.surfaceEdge.copy(alpha = 0.14f),
                        spec.surfaceEdge.copy(alpha = 0.24f)
                    )
                )
            }

            // Blur what lies behind the dialog as the sheet opens (API 31+).
            LaunchedEffect(dialogWindow, density, progressState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    snapshotFlow {
                        // Blur starts only after 36% progress and maps 0.36 to 1 onto 0 to 1. At
                        // progress 0.68 this gives 0.5; at density 3, 84 px × 0.5 = 42, which
                        // steps down to 40. During a collapse the radius falls back by the same
                        // steps.
                        val blurProgress = ((progressState.value.coerceIn(0f, 1f) - 0.36f) / 0.64f).coerceIn(0f, 1f)
                        // Stepped by 4 px to limit window attribute updates.
                        (with(density) { 28.dp.toPx() } * blurProgress).roundToInt() / 4 * 4
                    }.distinctUntilChanged().collect { radius ->
                        if (dialogWindow != null) {
                            dialogWindow.attributes = dialogWindow.attributes?.apply {
                                blurBehindRadius = radius
                            }
                        }
                    }
                }
            }

            val scrimAlpha = if (spec.isLight) 0.13f else 0.28f

            // Scrim - fades in with the animation and closes the sheet on tap.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The alpha is set inside the layer block, so progress changes redraw the
                        // layer without recomposing the scrim.
                        alpha = scrimAlpha * progressState.value
                    }
                    .background(Color.Black)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        close {}
                    }
            )

            // Morphing sheet frame.
            Box(
                modifier = Modifier
                    .offset {
                        val t = progressState.value.coerceIn(0f, 1f)
                        // Straight-line interpolation from the start frame to the target; with the
                        // example values at t = 0.5 the left is 378 + (42 − 378) × 0.5 = 210.
                        val left = startRect.left + (targetLeftPx - startRect.left) * t
                        val top = startRect.top + (targetTopPx - startRect.top) * t
                        IntOffset(left.roundToInt(), top.roundToInt())
                    }
                    .testTag("morphing-sheet")
                    .graphicsLayer {
                        val t = progressState.value.coerceIn(0f, 1f)
                        // The shadow grows from 0 to 18 dp and the corners from 14 to 26 dp as the
                        // sheet opens; clip cuts the content to this shape.
                        shadowElevation = 18.dp.toPx() * t
                        shape = ContinuousCornerShape((14f + 12f * t).dp)
                        clip = true
                    }
                    .drawWithContent {
                        val t = progressState.value.coerceIn(0f, 1f)
                        // The same radius formula as the layer shape, so the fill and border line
                        // up with the clip.
                        val currentRadius = with(density) { (14f + 12f * t).dp.toPx() }
                        // The tint and border are fully opaque from t ≈ 0.42 (1 / 2.4) onward,
                        // well before the content fades in.
                        val fillAlpha = (t * 2.4f).coerceIn(0f, 1f)

                        drawRoundRect(
                            brush = tintBrush,
                            cornerRadius = CornerRadius(currentRadius),
                            alpha = fillAlpha
                        )
                        // The content is drawn between the tint fill and the edge stroke, so the
                        // tint sits under it and the border over it.
                        drawContent()
                        drawRoundRect(
                            brush = edgeBrush,
                            cornerRadius = CornerRadius(currentRadius),
                            alpha = fillAlpha,
                            style = Stroke(width = 0.65.dp.toPx())
                        )
                    }
                    .layout { measurable, _ ->
                        val t = progressState.value.coerceIn(0f, 1f)
                        // Content is always measured at the final sheet size; only the frame interpolates.
                        val placeable = measurable.measure(Constraints.fixed(targetWidthInt, targetHeightInt))
                        // The start size comes from the anchor or the default frame, for example
                        // 324×144.
                        val startWidthPx = startRect.right - startRect.left
                        val startHeightPx = startRect.bottom - startRect.top
                        // The frame size interpolates while the content keeps its final size. The
                        // clipping layer above cuts the content to this frame.
                        val currentWidthInt = (startWidthPx + (targetWidthPx - startWidthPx) * t).roundToInt().coerceAtLeast(1)
                        // Example at t = 0.5: the width is 324 + (996 − 324) × 0.5 = 660 and the
                        // height is 144 + (2064.24 − 144) × 0.5 ≈ 1104.
                        val currentHeightInt = (startHeightPx + (targetHeightPx - startHeightPx) * t).roundToInt().coerceAtLeast(1)

                        layout(currentWidthInt, currentHeightInt) {
                            // The content is placed at the frame's top-left corner, so while the
                            // frame is smaller the right and bottom parts are cut off.
                            placeable.place(0, 0)
                        }
                    }
                    // Taps on the sheet are consumed so they don't reach the scrim.
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = {})
                    }
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Content fades in over the last part of the opening.
                            val alphaValue = ((progressState.value.coerceIn(0f, 1f) - 0.55f) / 0.45f).coerceIn(0f, 1f)
                            // The content stays hidden until 55% progress; squaring eases it in,
                            // so at t = 0.775 the linear value 0.5 becomes an alpha of 0.25.
                            alpha = alphaValue * alphaValue
                        }
                ) {
                    // The content gets the same close lambda, so it can start the collapse and
                    // have its own action run before onDismiss.
                    content(close)
                }
            }
        }
    }
}
