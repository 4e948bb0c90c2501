/*
 * Shows dialog content in a full-screen dialog window that grows out of a source point or panel
 * and shrinks back into it. One progress value, `gather`, runs from 0 to 1 on open and back to 0
 * on close. It drives the scrim opacity, the body's offset, outline, size and corner radius, and a
 * delayed fade of the content. Children close the dialog through `LocalDialogCloseController`,
 * which plays the shrink before running their action, and read `LocalDialogReady` to learn whether
 * the open animation has finished.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.lanlevio.futureai.ui.liquid.LinearNavigationMotion
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.LocalPanelBoundsProvider
import com.lanlevio.futureai.ui.liquid.LocalPanelOriginProvider
import com.lanlevio.futureai.ui.liquid.linearNavigationTween
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import kotlinx.coroutines.launch

/**
 * Receives an action to run once the dialog has finished closing; null when no GatherDialog is
 * above.
 */
val LocalDialogCloseController = compositionLocalOf<((() -> Unit) -> Unit)?> { null }
/**
 * When provided, `dialogAction` returns actions unwrapped, so they run without closing the dialog.
 */
val LocalDeferredDialogAction = compositionLocalOf<((() -> Unit) -> Unit)?> { null }
/**
 * Defaults to a state that is always true, so code outside a GatherDialog reads as ready.
 */
val LocalDialogReady = compositionLocalOf<State<Boolean>> { mutableStateOf(true) }

@Composable
fun dialogAction(action: () -> Unit): () -> Unit {
    // Returns before calling `remember`, so whether this local is present must not change between
    // recompositions of one call site.
    if (LocalDeferredDialogAction.current != null) return action
    val closer = LocalDialogCloseController.current
    return remember(closer, action) {
        {
            // With a controller, the action runs only after the close animation ends; without one,
            // it runs at once.
            if (closer == null) action() else closer(action)
        }
    }
}

/**
 * 对话框宿主。
 * 弹窗以源头（光球/控件中心）为锚点径向展开至最终形状并回缩。
 */
@Composable
fun GatherDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit
) {
    val reduceMotion = LocalGlassPrefs.current.reduceMotion
    val originProvider = LocalPanelOriginProvider.current
    val boundsProvider = LocalPanelBoundsProvider.current
    // `remember` has no keys, so the origin and bounds are read once at first composition, and
    // later provider changes do not move the animation.
    val origin = remember { originProvider() }
    val panelBounds = remember { boundsProvider() }
    val liquid = LocalLiquidSpec.current
    // Reduced motion starts fully open and skips both animations.
    val gather = remember { Animatable(if (reduceMotion) 1f else 0f) }
    val gatherProgress = gather.asState()
    val scope = rememberCoroutineScope()
    val closing = remember { mutableStateOf(false) }
    // True only after the open animation reaches 1 and until a close begins, so a child cannot act
    // during either transition.
    val dialogReady = remember(gatherProgress) { derivedStateOf { gatherProgress.value >= 1f && !closing.value } }
    val latestDismiss = rememberUpdatedState(onDismissRequest)
    // The `closing` flag makes repeat calls no-ops, so a back press and an outside tap together
    // run `after` only once.
    val closeDialog = remember(scope, gather, reduceMotion) {
        { after: () -> Unit ->
            if (!closing.value) {
                closing.value = true
                scope.launch {
                    if (reduceMotion) after()
                    else {
                        gather.animateTo(0f, linearNavigationTween(LinearNavigationMotion.PANEL_MILLIS))
                        after()
                    }
                }
            }
        }
    }

    // Keyed on `Unit`, this runs once, when the dialog enters composition.
    LaunchedEffect(Unit) {
        if (!reduceMotion) gather.animateTo(1f, linearNavigationTween(LinearNavigationMotion.PANEL_MILLIS))
    }

    // Reads `onDismissRequest` through `rememberUpdatedState` at the moment the close finishes, so
    // a caller that passed a new lambda gets that one called.
    val dismiss = remember(closeDialog, latestDismiss) { { closeDialog { latestDismiss.value() } } }
    val outsideClick = remember { MutableInteractionSource() }

    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = properties.dismissOnBackPress,
            dismissOnClickOutside = properties.dismissOnClickOutside,
            securePolicy = properties.securePolicy,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Null unless the view's parent is a dialog window, in which case both window calls below
        // are skipped.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        DisposableEffect(window) {
            // Turns off the platform window animation and dim, because the scrim and the gather
            // animation below take their place.
            window?.setWindowAnimations(0)
            window?.setDimAmount(0f)
            onDispose { }
        }

        // 子内容经此宿主收起对话框，并可读取展开是否完成
        CompositionLocalProvider(
            LocalDialogCloseController provides closeDialog,
            LocalDialogReady provides dialogReady
        ) {
            BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
                // Pixel centre of the area left after `imePadding`, so it moves up when the
                // keyboard shows.
                val center = Offset(constraints.maxWidth / 2f, constraints.maxHeight / 2f)
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = gatherProgress.value * 0.32f }
                        .background(Color.Black)
                        .then(
                            if (properties.dismissOnClickOutside) {
                                // No ripple is shown; a tap on the dimmed area runs the same
                                // animated dismiss as the back button.
                                Modifier.clickable(
                                    interactionSource = outsideClick,
                                    indication = null,
                                    onClick = dismiss
                                )
                            } else Modifier
                        )
                )
                // With `usePlatformDefaultWidth`, the body is capped at 468dp wide with 24dp side
                // padding inside the full-screen window.
                val container = Modifier
                    .align(Alignment.Center)
                    .then(
                        if (properties.usePlatformDefaultWidth)
                            Modifier
                                .widthIn(max = 468.dp)
                                .padding(horizontal = 24.dp)
                        else Modifier
                    )
                    .testTag("gather-dialog-body")
                    .graphicsLayer {
                        // Clamped because the tween may overshoot; every geometry formula below
                        // assumes t is in 0..1.
                        val t = gatherProgress.value.coerceIn(0f, 1f)
                        // 自面板中心或源点平移回屏幕中心
                        val anchor = panelBounds?.center ?: if (origin.isSpecified) origin else center
                        // The offset shrinks linearly to 0 as t goes to 1, e.g. anchor.x=100,
                        // center.x=540, t=0.5 gives -220px.
                        translationX = if (anchor.isSpecified && center.isSpecified) (anchor.x - center.x) * (1f - t) else 0f
                        translationY = if (anchor.isSpecified && center.isSpecified) (anchor.y - center.y) * (1f - t) else 0f
                        // Hides the body completely at t=0, both before the open animation starts
                        // and after a close ends.
                        alpha = if (t != 0f) 1f else 0f
                    }
                    .drawWithContent {
                        val t = gatherProgress.value.coerceIn(0f, 1f)
                        // Without panel bounds, the shape starts at 90% of the body's laid-out
                        // size.
                        val panelWidth = panelBounds?.width ?: (size.width * 0.9f)
                        val panelHeight = panelBounds?.height ?: (size.height * 0.9f)
                        // Linear blend from the panel size to the full size, e.g. panel 200, size
                        // 400, t=0.5 gives 300.
                        val dialogWidth = panelWidth * (1f - t) + size.width * t
                        val dialogHeight = panelHeight * (1f - t) + size.height * t
                        // The corner grows from 16dp to 30dp; at t=0.5 it is 23dp.
                        val corner = (16f + 14f * t).dp
                        val shape = ContinuousCornerShape(corner)
                        val outline = shape.createOutline(
                            Size(dialogWidth, dialogHeight),
                            layoutDirection,
                            this
                        )
                        val gatherPath = Path().apply {
                            when (val current = outline) {
                                is Outline.Rectangle -> addRect(current.rect)
                                is Outline.Rounded -> addRoundRect(current.roundRect)
                                is Outline.Generic -> addPath(current.path)
                            }
                            // Centres the smaller shape inside the full layout bounds.
                            translate(
                                Offset(
                                    (size.width - dialogWidth) / 2f,
                                    (size.height - dialogHeight) / 2f
                                )
                            )
                        }
                        // The tint is drawn first, so the content clipped into the same path sits
                        // on it.
                        drawPath(gatherPath, liquid.surfaceTint)
                        val canvas = drawContext.canvas
                        val previousSize = drawContext.size
                        canvas.save()
                        try {
                            canvas.clipPath(gatherPath)
                            drawContent()
                        } finally {
                            canvas.restore()
                            // Restores the canvas and size in `finally`, so an exception in the
                            // content cannot leave the clip applied to later drawing.
                            drawContext.size = previousSize
                        }
                        // A 1dp edge stroke is drawn after the content, so it stays on top.
                        drawPath(
                            gatherPath,
                            liquid.surfaceEdge.copy(alpha = 0.94f),
                            style = Stroke(width = 1.dp.toPx())
                        )
                    }
                    .pointerInput(Unit) { detectTapGestures { } }
                // Gives the body its own tap handler, so taps inside it are taken here and do not
                // fall through to the scrim's dismiss click.
                Box(container) {
                    // Content stays invisible until progress 0.25, then fades in linearly, e.g.
                    // 0.625 gives alpha 0.5; on close it fades out before the shape finishes
                    // shrinking.
                    Box(Modifier.graphicsLayer { alpha = ((gatherProgress.value - 0.25f) / 0.75f).coerceIn(0f, 1f) }) {
                        content()
                    }
                }
            }
        }
    }
}
