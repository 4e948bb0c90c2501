/*
 * Renders glass-style panels in Compose: liquidSource records the background content into the
 * shared state's offscreen layer, and glassSurface redraws the part of that recording behind each
 * panel into a half-resolution layer, blurs it, may refract it through an AGSL shader, then paints
 * tint, sheen and an edge stroke under its content. A panel samples only after it has a root
 * position and only while the source is not recording, which keeps a panel from drawing the layer
 * into itself. touchGlow adds the press light, press scaling and drag with spring-back, and
 * reports the drag offset so glassSurface shifts its sample region to match. softSurface is a flat
 * tint-and-edge surface that does no sampling.
 */
package com.lanlevio.futureai.ui.liquid

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import android.util.Log

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.lanlevio.futureai.ui.theme.ContinuousCornerShape

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** UI 全局共享的 [LiquidGlassState] */
val LocalGlassState = compositionLocalOf { LiquidGlassState() }

/**
 * 浮层相对根坐标系的偏移，用于校正折射取样区域。
 *
 * 默认 Offset.Zero：表示浮层与根坐标系对齐。
 */
val LocalGlassPopupOffset = compositionLocalOf { Offset.Zero }


/**
 * 把内容录到 [state] 的 offscreen layer，供玻璃表面取样模糊 / 折射；
 * 没有 layer 时直接绘制。
 */
fun Modifier.liquidSource(state: LiquidGlassState): Modifier =
    drawWithCache {
        // Read when the draw cache is built, so the draw lambda uses whichever layer existed at
        // that point; with no layer the content is drawn directly.
        val source = state.source
        onDrawWithContent {
            if (source != null) {
                // While this flag is set, any glassSurface drawn inside this content sees
                // canSample as false and skips sampling, so a panel never samples a layer that is
                // still being recorded.
                state.recording = true
                try {
                    source.record { this@onDrawWithContent.drawContent() }
                } finally {
                    // Reset in finally so the flag cannot stay true if drawing the content throws,
                    // which would disable sampling for every panel.
                    state.recording = false
                }
                // The content was only recorded, so the layer is drawn here to make it visible on
                // screen; the same layer is what panels sample later.
                drawLayer(source)
            } else {
                drawContent()
            }
        }
    }

/**
 * 卡片统一表面：按渲染模式对背景取样（模糊 / 折射），再叠加着色、高光与描边。
 */
fun Modifier.glassSurface(
    material: GlassMaterial = GlassMaterial.FROSTED,
    shape: Shape = ContinuousCornerShape(24.dp),
    opticalLens: Boolean = true,
    scaleOnPress: Boolean = true,
    dragContentOnMove: Boolean = true,
    blurOverrideDp: Float? = null,
): Modifier = composed {
    val state = LocalGlassState.current
    val popupOffset = LocalGlassPopupOffset.current
    val spec = LocalLiquidSpec.current
    val prefs = LocalGlassPrefs.current
    val density = LocalDensity.current
    // 偏好磨砂玻璃时，液态材质退化为磨砂
    val effectiveMaterial =
        if (prefs.frostedGlass && material == GlassMaterial.LIQUID) GlassMaterial.FROSTED else material
    val materialSpec = spec.material(effectiveMaterial)
    // An explicit override wins. Otherwise LIQUID with a positive blur is capped at 3.4dp (a spec
    // value of 8dp becomes 3.4dp, 2dp stays 2dp), and every other material uses its spec value
    // unchanged.
    val blurDp = blurOverrideDp
        ?: if (effectiveMaterial == GlassMaterial.LIQUID && materialSpec.blurDp > 0f) {
            min(materialSpec.blurDp, 3.4f)
        } else {
            materialSpec.blurDp
        }
    // Remembered per call site, so the distance-field result can be reused across draws instead of
    // being obtained from scratch.
    val distanceCache = remember { GlassDistanceFieldCache() }
    // The policy decides from the API level, the prefs, whether a source layer exists, the blur
    // radius and the refraction band; the band is passed only for LIQUID and is 0 otherwise.
    val mode = GlassRenderPolicy.surfaceMode(
        Build.VERSION.SDK_INT,
        prefs,
        state.source != null,
        blurDp,
        if (effectiveMaterial == GlassMaterial.LIQUID) materialSpec.refractionBandDp else 0f,
    )
    // RuntimeShader needs API 33, so a shader is built only there and only in REFRACTION mode;
    // opticalLens picks which AGSL source is compiled. A compile failure is logged and gives null,
    // so no lens layer is allocated and the panel draws the plain blurred backdrop.
    val lensShader = remember(mode, opticalLens) {
        if (Build.VERSION.SDK_INT >= 33 && mode == GlassRenderMode.REFRACTION) {
            val result = runCatching {
                val shader = RuntimeShader(
                    if (opticalLens) {
                        AGSL_REFRACTION
                    } else {
                        AGSL_LEGACY_REFRACTION
                    }
                )
                RefractionShaderHolder(shader, opticalLens)
            }
            result.exceptionOrNull()?.let { Log.w("GatherGlass", "Lens shader compilation failed", it) }
            result.getOrNull()
        } else {
            null
        }
    }
    // Layers are allocated only for the paths that use them: the backdrop layer for any mode other
    // than TINT, the lens layer only when a shader compiled.
    val backdropLayer = if (mode != GlassRenderMode.TINT) rememberGraphicsLayer() else null
    val lensLayer = if (lensShader != null) rememberGraphicsLayer() else null
    // Stays null until the first layout position arrives, and canSample is false until then.
    var panelOrigin by remember { mutableStateOf<Offset?>(null) }
    var dragTranslation by remember { mutableStateOf(Offset.Zero) }
    var pointerPosition by remember { mutableStateOf(Offset.Unspecified) }
    var pressed by remember { mutableStateOf(false) }
    // Pointer tracking and the press-depth animation run only with a working shader, the optical
    // lens and reduce motion off; otherwise the depth is a constant 0.
    val liquidInteractive = lensShader != null && opticalLens && !prefs.reduceMotion
    val lensDepth = if (liquidInteractive) {
        val animatedDepth by animateFloatAsState(
            targetValue = if (pressed) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 380f),
            label = "liquid-lens-pressure",
        )
        animatedDepth
    } else {
        0f
    }
    // The dp blur is scaled by intensity and density and halved, like the sample layer. For
    // example 3.4dp at intensity 1 and density 3 gives 5.1px; the floor of 0.01 keeps the radius
    // positive when intensity is 0.
    val blurPx = (blurDp * prefs.intensity * density.density * 0.5f).coerceAtLeast(0.01f)
    val bandPx = materialSpec.refractionBandDp * density.density
    // Base strength is 1.16 for the optical lens and 0.5 for the other shader, times intensity
    // clamped to 0..1; intensity 0.8 with the optical lens gives 0.928.
    val lensStrength = (if (opticalLens) 1.16f else 0.5f) * prefs.intensity.coerceIn(0f, 1f)
    // 背景以半分辨率取样
    val sampleScale = 0.5f
    // RenderEffect blur exists from API 31, so below that, or in TINT mode, there is no blur
    // effect; the result is remembered per mode and radius.
    val blurEffect = remember(mode, blurPx) {
        if (Build.VERSION.SDK_INT >= 31 && mode != GlassRenderMode.TINT && blurPx > 0f) {
            RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP).asComposeRenderEffect()
        } else {
            null
        }
    }
    // Root position is recorded only when there is a backdrop layer to place, since it is used
    // only to find the sample region.
    val positioned = if (backdropLayer != null) {
        onGloballyPositioned { panelOrigin = it.positionInRoot() }
    } else {
        this
    }
    val pressTracked = if (liquidInteractive) {
        // Keyed on Unit, so one gesture loop runs for the lifetime of the modifier. It accepts a
        // down even if a child consumed it, follows the first change of each event, and keeps
        // pressed true until no pointer is down.
        positioned.pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                pointerPosition = down.position
                pressed = true
                do {
                    val event = awaitPointerEvent()
                    event.changes.firstOrNull()?.let { pointerPosition = it.position }
                } while (event.changes.any { it.pressed })
                pressed = false
            }
        }
    } else {
        positioned
    }
    // touchGlow's graphics layer is outside the clip layer below, so press scaling and drag
    // translation move the clipped glass as a whole; a drag offset is written back only when it
    // differs from the current one.
    pressTracked
        .touchGlow(
            shape = shape,
            scaleOnPress = scaleOnPress,
            dragContentOnMove = dragContentOnMove,
            onDragOffsetChange = { if (dragTranslation != it) dragTranslation = it },
        )
        .graphicsLayer {
            // Clipping to the shape keeps the sampled backdrop, its blur and the lens output
            // inside the outline.
            this.shape = shape
            clip = true
        }
        .drawWithCache {
            // Reading these values while the cache is built means a new panel position rebuilds
            // the cache, which recomputes the path and layer size.
            val source = state.source
            val origin = panelOrigin
            val path = outlinePath(shape.createOutline(size, layoutDirection, this))
            val scaledBand = bandPx * sampleScale
            // 取样层四周留白，避免模糊 / 折射在边缘取到空白
            val padding = ceil(2f * blurPx + scaledBand).toInt()
            val layerSize = IntSize(
                ceil(size.width * sampleScale).toInt() + padding * 2,
                ceil(size.height * sampleScale).toInt() + padding * 2,
            )
            // The distance field is needed only by the optical lens shader and only for a
            // non-empty size; any failure inside the cache gives null instead of an exception.
            val distanceShader = if (lensShader != null && opticalLens && size.width > 0f && size.height > 0f) {
                runCatching {
                    distanceCache.obtain(
                        shape,
                        layoutDirection,
                        path,
                        layerSize.width,
                        layerSize.height,
                        sampleScale,
                        padding,
                        scaledBand,
                    )
                }.getOrNull()
            } else {
                null
            }
            val edgeColor = if (spec.isLight) spec.surfaceEdge else materialSpec.edgeHighlight
            // Light themes use the surface edge color at a fixed 0.26. Dark themes mix edge and
            // specular alpha and clamp to 0.04..0.095, for example 0.1 × 0.54 + 0.2 × 0.12 =
            // 0.078.
            val edgeAlpha = if (spec.isLight) {
                0.26f
            } else {
                (materialSpec.edgeAlpha * 0.54f + materialSpec.specularAlpha * 0.12f).coerceIn(0.04f, 0.095f)
            }
            // A diagonal wash from the top-left corner to (0.82 × width, height), drawn only for
            // LIQUID.
            val sheen = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = if (spec.isLight) 0.065f else 0.04f),
                    Color.Transparent,
                    Color.Black.copy(alpha = if (spec.isLight) 0.018f else 0.035f),
                ),
                start = Offset.Zero,
                end = Offset(size.width * 0.82f, size.height),
            )
            onDrawWithContent {
                // Sampling needs a backdrop layer, a source layer and a known position, no
                // recording in progress and a non-empty panel; otherwise only the opaque tint is
                // drawn.
                val canSample = backdropLayer != null && source != null && origin != null &&
                    !state.recording && size.width > 0f && size.height > 0f
                // Short-circuiting means the try block runs only on API 31 and up with canSample
                // true; a false result sends the frame to the opaque tint.
                val sampled = Build.VERSION.SDK_INT >= 31 && canSample && try {
                    // 面板相对取样源的位置
                    val sampleOffset = origin + popupOffset - state.stagePosition + dragTranslation
                    // The translate is applied before the half scale, so source point sampleOffset
                    // lands at (padding, padding) in the layer. With padding 17 and x = 50: 17 /
                    // 0.5 − 50 = −16, then (50 − 16) × 0.5 = 17.
                    backdropLayer.record(this, layoutDirection, layerSize) {
                        scale(sampleScale, sampleScale, pivot = Offset.Zero) {
                            translate(
                                padding / sampleScale - sampleOffset.x,
                                padding / sampleScale - sampleOffset.y,
                            ) {
                                drawLayer(source)
                            }
                        }
                    }
                    // Blur is attached to the backdrop layer itself, so both the direct draw and
                    // the lens layer below see the blurred image.
                    backdropLayer.renderEffect = blurEffect
                    var drewLens = false
                    if (Build.VERSION.SDK_INT >= 33 && lensLayer != null && lensShader != null) {
                        // The lens layer records the already blurred backdrop, so the shader
                        // refracts the blurred image.
                        lensLayer.record(this, layoutDirection, layerSize) { drawLayer(backdropLayer) }
                        val result = runCatching {
                            // The touch point is normalised to 0..1 of the panel size, so a touch
                            // at (150, 50) on a 300×200 panel gives (0.5, 0.25). With reduce
                            // motion on or no touch yet, a fixed point near the top-left, (0.2,
                            // 0.08), is used.
                            val pointer = if (!prefs.reduceMotion && pointerPosition.isSpecified) {
                                Offset(
                                    (pointerPosition.x / size.width).coerceIn(0f, 1f),
                                    (pointerPosition.y / size.height).coerceIn(0f, 1f),
                                )
                            } else {
                                Offset(0.2f, 0.08f)
                            }
                            // Size and band are passed in half-scale units to match the recorded
                            // layer, along with the padding where the panel starts inside it.
                            lensShader.effect(
                                Size(size.width * sampleScale, size.height * sampleScale),
                                bandPx * sampleScale,
                                lensStrength,
                                pointer,
                                lensDepth,
                                padding,
                                distanceShader,
                            )
                        }
                        result.exceptionOrNull()?.let { Log.w("GatherGlass", "Lens render effect failed", it) }
                        // A failed effect leaves the render effect null, so drewLens stays false
                        // and the blurred backdrop is drawn instead.
                        lensLayer.renderEffect = result.getOrNull()?.asComposeRenderEffect()
                        if (lensLayer.renderEffect != null) {
                            // Undoes the recording transform: translating by −padding and scaling
                            // by 1 / 0.5 puts layer pixel (padding, padding) at the panel's (0, 0)
                            // at full size.
                            scale(1f / sampleScale, 1f / sampleScale, pivot = Offset.Zero) {
                                translate(-padding.toFloat(), -padding.toFloat()) {
                                    drawLayer(lensLayer)
                                }
                            }
                            drewLens = true
                        }
                    }
                    if (!drewLens) {
                        scale(1f / sampleScale, 1f / sampleScale, pivot = Offset.Zero) {
                            translate(-padding.toFloat(), -padding.toFloat()) {
                                drawLayer(backdropLayer)
                            }
                        }
                    }
                    true
                } catch (e: Exception) {
                    // Any exception while recording or drawing the layers is logged, and this
                    // frame falls back to the opaque tint.
                    Log.w("GatherGlass", "Backdrop changed while switching render mode; using tint", e)
                    false
                }
                // 没有背景取样时用更不透明的着色兜底
                val tintAlpha = if (sampled) {
                    materialSpec.tintAlpha
                } else {
                    when (effectiveMaterial) {
                        GlassMaterial.CLEAR -> 0.78f
                        GlassMaterial.FROSTED -> 0.94f
                        GlassMaterial.LIQUID -> 0.9f
                        GlassMaterial.DARK -> 0.92f
                        GlassMaterial.ACCENT -> 0.88f
                    }
                }
                // Drawn in order tint, LIQUID sheen, 0.65dp edge stroke, then the content, so the
                // content always sits on top of the glass.
                drawPath(path, materialSpec.tint, alpha = tintAlpha)
                if (effectiveMaterial == GlassMaterial.LIQUID) {
                    drawPath(path, sheen, alpha = 0.56f)
                }
                drawPath(path, edgeColor.copy(alpha = edgeAlpha), style = Stroke(width = 0.65.dp.toPx()))
                drawContent()
            }
        }
}

/**
 * 触摸反馈：按压光斑、按压缩放，以及拖动位移与松手回弹。
 *
 * [onDragOffsetChange] 接收当前的拖动 / 回弹位移。[highlight] 为 false 时不画光斑；[bounded] 为 false 时
 * 光斑不受 [shape] 限制。
 */
fun Modifier.touchGlow(
    shape: Shape,
    scaleOnPress: Boolean = false,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    dragContentOnMove: Boolean = false,
    onDragOffsetChange: ((Offset) -> Unit)? = null,
    highlight: Boolean = true,
    bounded: Boolean = true,
): Modifier = composed {
    val prefs = LocalGlassPrefs.current
    val spec = LocalLiquidSpec.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // With an external source, press state comes only from that source and the pointer loop never
    // sets pressed; as draggingContent needs pressed, it also stays false then.
    val externalSource = interactionSource != null
    var pointerPosition by remember { mutableStateOf(Offset.Unspecified) }
    var pressed by remember { mutableStateOf(false) }
    var childOwnsPress by remember { mutableStateOf(false) }
    var dragging by remember { mutableStateOf(false) }
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    var releaseOffset by remember { mutableStateOf(Offset.Zero) }
    var releasePending by remember { mutableStateOf(false) }
    // Incremented on each release so the spring-back effect restarts for every release, even when
    // its other keys are unchanged.
    var releaseGeneration by remember { mutableStateOf(0) }
    val springBack = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val interactionPressed by source.collectIsPressedAsState()
    val focused by source.collectIsFocusedAsState()

    // On losing window focus a drag in progress becomes a pending release, so the content still
    // springs back, and all press, drag and pointer state is cleared.
    LaunchedEffect(windowFocused) {
        // 窗口失焦时清理残留的按压与拖动状态
        if (!windowFocused) {
            if (dragging) {
                releaseOffset = dragOffset
                releasePending = true
                releaseGeneration++
            }
            dragging = false
            dragOffset = Offset.Zero
            pressed = false
            pointerPosition = Offset.Unspecified
        }
    }

    val active = enabled && if (externalSource) interactionPressed else pressed
    // Target light: 0 while a child owns the press, 1 while active, 0.22 when focused in a focused
    // window. It fades in over 90ms and out over 360ms, and snaps under reduce motion or a child
    // press.
    val lightAlpha = animateFloatAsState(
        targetValue = when {
            childOwnsPress -> 0f
            active -> 1f
            enabled && windowFocused && focused -> 0.22f
            else -> 0f
        },
        animationSpec = if (!prefs.reduceMotion && !childOwnsPress) {
            if (active) {
                tween(durationMillis = 90, easing = FastOutSlowInEasing)
            } else {
                tween(durationMillis = 360, easing = FastOutSlowInEasing)
            }
        } else {
            snap()
        },
        label = "conix-touch-local-light",
    )
    // A 0..1 factor on touchExpansion; it stays 0 without scaleOnPress or under reduce motion.
    val pressScale = animateFloatAsState(
        targetValue = if (active && scaleOnPress && !prefs.reduceMotion) 1f else 0f,
        animationSpec = if (prefs.reduceMotion) snap() else spring(dampingRatio = 0.82f, stiffness = 880f),
        label = "conix-touch-scale",
    )
    val draggingContent = pressed && dragging && dragContentOnMove && enabled

    // 松手后把内容从释放位置弹回原点
    LaunchedEffect(draggingContent, releaseGeneration, prefs.reduceMotion) {
        if (!draggingContent && releasePending) {
            springBack.snapTo(releaseOffset)
            releasePending = false
            if (prefs.reduceMotion) {
                springBack.snapTo(Offset.Zero)
            } else {
                springBack.animateTo(Offset.Zero, spring())
            }
        }
    }

    // Holds the latest callback so the long-running collector below calls it without being
    // restarted.
    val dragOffsetCallback by rememberUpdatedState(onDragOffsetChange)
    if (onDragOffsetChange != null) {
        // The flow repeats the same priority as the graphics layer (live drag, pending release,
        // spring), so the caller sees the offset actually drawn; it reports zero when dragging
        // content is off or disabled.
        LaunchedEffect(springBack, dragContentOnMove, enabled) {
            snapshotFlow {
                when {
                    !dragContentOnMove || !enabled -> Offset.Zero
                    pressed && dragging -> dragOffset
                    releasePending -> releaseOffset
                    else -> springBack.value
                }
            }.collect { dragOffsetCallback?.invoke(it) }
        }
    }

    val pointerModifier = if (enabled) {
        Modifier.pointerInput(enabled, dragContentOnMove, externalSource) {
            val slop = viewConfiguration.touchSlop
            // awaitEachGesture runs in a restricted suspend scope, so springBack.stop is launched
            // into this coroutine scope instead of called directly.
            coroutineScope {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Stopping the spring on a new touch freezes any return animation that is
                    // still running.
                    launch { springBack.stop() }
                    pointerPosition = down.position
                    if (!externalSource) pressed = true
                    dragging = false
                    dragOffset = Offset.Zero
                    do {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is followed; if it is missing
                        // from an event the loop ends as if released.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        pointerPosition = change.position
                        val delta = change.position - down.position
                        // A drag starts once movement passes touch slop and then stays on, and the
                        // offset is the full delta from the down point. With slop 8px, a move to
                        // (6, 0) is no drag, while (10, 0) gives an offset of (10, 0).
                        if (dragContentOnMove && (dragging || delta.getDistance() > slop)) {
                            dragging = true
                            dragOffset = delta
                        }
                    } while (change.pressed)
                    // A finished drag leaves its last offset as a pending release for the
                    // spring-back effect.
                    if (dragging) {
                        releaseOffset = dragOffset
                        releasePending = true
                        releaseGeneration++
                    }
                    dragging = false
                    dragOffset = Offset.Zero
                    if (!externalSource) pressed = false
                }
            }
        }
    } else {
        Modifier
    }

    // 子组件已消费按下事件时，由子组件负责按压反馈
    val childPressFilter = if (enabled && !externalSource) {
        Modifier.pointerInput(enabled) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                if (down.isConsumed) {
                    childOwnsPress = true
                    pressed = false
                    dragging = false
                    dragOffset = Offset.Zero
                    pointerPosition = Offset.Unspecified
                }
                waitForUpOrCancellation()
                childOwnsPress = false
            }
        }
    } else {
        Modifier
    }

    pointerModifier
        .trackPanelAnchor()
        .then(childPressFilter)
        .graphicsLayer {
            // Scale is 1 + pressScale × touchExpansion, so it stays exactly 1 without
            // scaleOnPress; translation picks the live drag, then a pending release, then the
            // spring value.
            val scale = pressScale.value *
                (if (scaleOnPress) touchExpansion(size.width, size.height, density) else 0f) + 1f
            scaleX = scale
            scaleY = scale
            val translation = when {
                draggingContent -> dragOffset
                releasePending -> releaseOffset
                else -> springBack.value
            }
            translationX = translation.x
            translationY = translation.y
        }
        .drawWithCache {
            val path = outlinePath(shape.createOutline(size, layoutDirection, this))
            onDrawWithContent {
                drawContent()
                val light = lightAlpha.value
                // The glow is skipped when turned off, when nearly invisible (light ≤ 0.001) or
                // when the node has no area.
                if (!highlight || light <= 0.001f || size.width <= 0f || size.height <= 0f) return@onDrawWithContent
                // Radius is 1.12 × the shorter side, at least 108dp and at most 360dp; for a
                // 200×80dp card 89.6dp is raised to 108dp.
                val radius = max(min(size.width, size.height) * 1.12f, 108.dp.toPx()).coerceAtMost(360.dp.toPx())
                val peak = if (spec.isLight) 0.17f else 0.23f
                val center = Offset(size.width / 2f, size.height / 2f)
                val translation = when {
                    draggingContent -> dragOffset
                    releasePending -> releaseOffset
                    else -> springBack.value
                }
                val scale = pressScale.value *
                    (if (scaleOnPress) touchExpansion(size.width, size.height, density) else 0f) + 1f
                // 光斑跟随触点；没有触点时居中
                val glowCenter = if (pointerPosition.isSpecified) {
                    touchPositionInsideTransform(pointerPosition, center, translation, scale)
                } else {
                    center
                }
                // Alpha falls from peak to 40% of peak at 0.42 of the radius and reaches
                // transparent at the edge.
                val glow = Brush.radialGradient(
                    0f to Color.White.copy(alpha = peak),
                    0.42f to Color.White.copy(alpha = peak * 0.4f),
                    1f to Color.Transparent,
                    center = glowCenter,
                    radius = radius,
                )
                // A flat white wash under the glow, both scaled by the animated light alpha.
                drawPath(path, Color.White.copy(alpha = if (spec.isLight) 0.055f else 0.1f), alpha = light)
                if (bounded) {
                    drawPath(path, glow, alpha = light)
                } else {
                    // Unbounded: the glow spreads past the outline as a full circle.
                    drawCircle(glow, radius = radius, center = glowCenter, alpha = light)
                }
            }
        }
}

/**
 * Each Outline kind is copied into a Path so fills, strokes and gradients can be drawn through one
 * drawPath call.
 */
private fun outlinePath(outline: Outline): Path =
    Path().also { path ->
        when (outline) {
            is Outline.Rectangle -> path.addRect(outline.rect)
            is Outline.Rounded -> path.addRoundRect(outline.roundRect)
            is Outline.Generic -> path.addPath(outline.path)
        }
    }

/**
 * Color overload; it builds a new path from the outline on each call.
 */
private fun DrawScope.drawOutlineCompat(
    outline: Outline,
    color: Color,
    alpha: Float = 1f,
    style: DrawStyle = Fill,
) {
    drawPath(outlinePath(outline), color, alpha, style)
}

/**
 * Brush overload with the same path conversion as the color one.
 */
private fun DrawScope.drawOutlineCompat(
    outline: Outline,
    brush: Brush,
    alpha: Float = 1f,
    style: DrawStyle = Fill,
) {
    drawPath(outlinePath(outline), brush, alpha, style)
}

/**
 * A surface with no backdrop sampling: a tint fill at the spec's alpha, a 1dp edge at 0.86 alpha,
 * then the content.
 */
fun Modifier.softSurface(shape: Shape = ContinuousCornerShape(16.dp)): Modifier =
    composed {
        val spec = LocalLiquidSpec.current
        drawWithCache {
            val outline = shape.createOutline(size, layoutDirection, this)
            onDrawWithContent {
                drawOutlineCompat(outline, spec.surfaceTint, spec.surfaceTintAlpha)
                drawOutlineCompat(
                    outline = outline,
                    color = spec.surfaceEdge.copy(alpha = 0.86f),
                    style = Stroke(width = 1.dp.toPx()),
                )
                drawContent()
            }
        }
    }

/**
 * softSurface comes before touchGlow in the chain, so its fill and edge are drawn outside
 * touchGlow's graphics layer; the press scale and the glow apply to the content only.
 */
fun Modifier.interactiveSoftSurface(
    shape: Shape = ContinuousCornerShape(16.dp),
): Modifier = softSurface(shape).touchGlow(shape = shape, scaleOnPress = true, dragContentOnMove = false)
