/*
 * Supplies shared Compose visuals: a composition local holding the default color spec, a contrast
 * helper, a full-size backdrop, panel modifiers and a set of vector glyphs. The three public panel
 * modifiers all end in one private builder that reads LocalLiquidSpec during composition, so tint
 * and edge follow whichever spec is provided above the caller. FutureGlyph scales a 24-unit design
 * grid to the canvas width and chooses a drawing by matching a string name. A name with no branch
 * draws nothing, but the glyph still takes its size and keeps its semantics.
 */
package com.lanlevio.futureai.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanlevio.futureai.ui.liquid.AmbientBackdrop
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.MonochromeBlackSpec
import com.lanlevio.futureai.ui.liquid.touchGlow

import kotlin.math.cos
import kotlin.math.sin

/**
 * Static local: when a different spec is provided, the whole subtree below recomposes rather than
 * only its readers. Without a provider, MonochromeBlackSpec is used.
 */
val LocalFutureColors = staticCompositionLocalOf { MonochromeBlackSpec }

/** Black content on light backgrounds, white content on dark ones. */
fun contrastingContentColor(background: Color): Color =
    if (background.luminance() > 0.179f) Color.Black else Color.White

/**
 * Stacks caller content over AmbientBackdrop in a Box that fills the available space.
 */
@Composable
fun FutureBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first in the chain, so caller padding shrinks the area that
    // fillMaxSize then fills.
    Box(modifier.fillMaxSize()) {
        // Box draws its children in order, so the backdrop must come first to sit beneath content;
        // swapping these lines would hide the content.
        AmbientBackdrop()
        content()
    }
}

/**
 * Tints the surface with the current spec's surface color and traces it with a
 * hairline edge. Interactive panels additionally carry the touch glow.
 */
@Composable
private fun Modifier.panelSurface(shape: Shape, interactive: Boolean): Modifier {
    // Read during composition, so the spec provided at the call site decides the colors.
    val spec = LocalLiquidSpec.current
    // copy replaces the tint's own alpha outright, giving 0.86 on light specs and 0.9 on dark ones
    // whatever alpha surfaceTint carries.
    val tint = spec.surfaceTint.copy(alpha = if (spec.isLight) 0.86f else 0.9f)
    // The edge is likewise forced to 0.92 alpha on light specs and 0.85 on dark ones.
    val edge = spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.92f else 0.85f)
    // Padding comes before clip and background, so the tinted shape is inset 8dp per side; a 300dp
    // slot gets a 284dp panel.
    val padded = padding(horizontal = 8.dp)
    // touchGlow sits before clip in the chain, so the shape clip that follows does not limit it.
    val glassed = if (interactive) padded.touchGlow(shape, enabled = true, bounded = false) else padded
    // Clip, then fill, then border: the border draws after the fill so the hairline stays on top,
    // and the clip also bounds any content inside the panel.
    return glassed
        .clip(shape)
        .background(tint, shape)
        .border(1.dp, edge, shape)
}

/** A panel for blocks of content. */
@Composable
fun Modifier.contentPanel(
    shape: Shape = ContinuousCornerShape(20.dp)
): Modifier = panelSurface(shape, interactive = false)

/** A panel that also carries the touch glow. */
@Composable
fun Modifier.interactivePanel(
    shape: Shape = ContinuousCornerShape(20.dp)
): Modifier = panelSurface(shape, interactive = true)

/** Alias of [contentPanel]. */
@Composable
fun Modifier.glassPanel(
    shape: Shape = ContinuousCornerShape(20.dp)
): Modifier = contentPanel(shape)

/* ── Glyphs, drawn on a 24-unit grid ─────────────────────────────────────── */

@Composable
fun FutureGlyph(
    name: String,
    modifier: Modifier = Modifier,
    tint: Color = FuturePalette.text,
    size: Dp = 22.dp,
    description: String? = name
) {
    // size sets width and height alike, so the canvas is square and one grid unit matches on both
    // axes.
    Canvas(
        modifier
            .size(size)
            .then(
                if (description != null) {
                    // The description defaults to the name; pass null to leave the glyph without a
                    // content description.
                    Modifier.semantics { contentDescription = description }
                } else {
                    // An empty Modifier keeps the chain unchanged when no description is given.
                    Modifier
                }
            )
    ) {
        // One grid unit in pixels.
        val u = this.size.width / 24f
        // Maps grid coordinates to pixels; (12, 12) is always the canvas centre.
        fun point(x: Float, y: Float) = Offset(x * u, y * u)
        // Both the endpoints and the width are in grid units. At 66 px, u is 2.75 and the default
        // 1.8 width strokes 4.95 px.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float, width: Float = 1.8f) {
            drawLine(tint, point(x1, y1), point(x2, y2), strokeWidth = width * u, cap = StrokeCap.Round)
        }
        // A filled four-pointed sparkle: four cubics go top, right, bottom, left and back to top.
        // Their control points sit at 0.16r and 0.22r from the centre, which pulls each side
        // inward.
        fun sparkle(cx: Float, cy: Float, r: Float) {
            val path = Path().apply {
                moveTo(cx * u, (cy - r) * u)
                cubicTo((cx + r * 0.16f) * u, (cy - r * 0.22f) * u, (cx + r * 0.22f) * u, (cy - r * 0.16f) * u, (cx + r) * u, cy * u)
                cubicTo((cx + r * 0.22f) * u, (cy + r * 0.16f) * u, (cx + r * 0.16f) * u, (cy + r * 0.22f) * u, cx * u, (cy + r) * u)
                cubicTo((cx - r * 0.16f) * u, (cy + r * 0.22f) * u, (cx - r * 0.22f) * u, (cy + r * 0.16f) * u, (cx - r) * u, cy * u)
                cubicTo((cx - r * 0.22f) * u, (cy - r * 0.16f) * u, (cx - r * 0.16f) * u, (cy - r * 0.22f) * u, cx * u, (cy - r) * u)
                close()
            }
            drawPath(path, tint)
        }
        // Only an exact name matches; any other string falls through and the canvas stays blank.
        when (name) {
            "shield" -> {
                // Closed shield outline: flat shoulders from (12,3) to the sides, then two cubics
                // meeting at the point (12,21).
                val path = Path().apply {
                    moveTo(12f * u, 3f * u); lineTo(20f * u, 6f * u); lineTo(20f * u, 12f * u)
                    cubicTo(20f * u, 17f * u, 16f * u, 20f * u, 12f * u, 21f * u)
                    cubicTo(8f * u, 20f * u, 4f * u, 17f * u, 4f * u, 12f * u)
                    lineTo(4f * u, 6f * u); close()
                }
                // Round joins soften the corners at the shoulders and at the bottom point.
                drawPath(path, tint, style = Stroke(1.7f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            "globe" -> {
                // Globe: a radius-9 circle, a narrow meridian oval and an equator line.
                drawCircle(tint, radius = 9f * u, center = point(12f, 12f), style = Stroke(1.7f * u))
                // An oval at (8,3) sized 8 by 18 is centred on (12,12), inside the outer circle.
                drawOval(tint, topLeft = point(8f, 3f), size = Size(8f * u, 18f * u), style = Stroke(1.5f * u))
                line(3f, 12f, 21f, 12f, 1.5f)
            }
            "database" -> {
                // Here width is already in pixels because it feeds Stroke directly, unlike the
                // grid-unit widths given to line.
                val width = 1.7f * u
                // The top ellipse spans y 4 to 10, and the body walls begin at its middle, y 7.
                drawOval(tint, topLeft = point(5f, 4f), size = Size(14f * u, 6f * u), style = Stroke(width))
                val path = Path().apply {
                    // Open path: two walls joined by a bottom curve whose control points at y 20
                    // bow it below y 17.
                    moveTo(5f * u, 7f * u); lineTo(5f * u, 17f * u); cubicTo(5f * u, 20f * u, 19f * u, 20f * u, 19f * u, 17f * u)
                    lineTo(19f * u, 7f * u)
                }
                drawPath(path, tint, style = Stroke(width))
                // A middle band across the cylinder at y 12.
                line(5f, 12f, 19f, 12f, 1.4f)
            }
            "copy" -> {
                val width = 1.7f * u
                // The back sheet is drawn first at (8,4), then the front sheet at (4,7). Both are
                // strokes, so the overlapping edges stay visible.
                drawRoundRect(tint, topLeft = point(8f, 4f), size = Size(12f * u, 14f * u), cornerRadius = CornerRadius(2f * u, 2f * u), style = Stroke(width))
                drawRoundRect(tint, topLeft = point(4f, 7f), size = Size(12f * u, 14f * u), cornerRadius = CornerRadius(2f * u, 2f * u), style = Stroke(width))
            }
            "edit" -> {
                // In grid units, since line scales by u itself.
                val width = 1.8f
                // Five segments form a closed pencil outline from the tip at (5,19).
                line(5f, 19f, 7f, 13f, width); line(7f, 13f, 17f, 3f, width); line(17f, 3f, 21f, 7f, width)
                line(21f, 7f, 11f, 17f, width); line(11f, 17f, 5f, 19f, width)
            }
            "check" -> {
                drawCircle(tint, radius = 9f * u, center = point(12f, 12f), style = Stroke(1.7f * u))
                val width = 1.8f
                line(7.5f, 12f, 10.5f, 15f, width); line(10.5f, 15f, 16.8f, 8.5f, width)
            }
            "taskbox" -> {
                // A tall card on the right half of the grid, x 8 to 20.
                drawRoundRect(
                    tint,
                    topLeft = point(8f, 3f),
                    size = Size(12f * u, 18f * u),
                    cornerRadius = CornerRadius(2f * u, 2f * u),
                    style = Stroke(1.7f * u)
                )
                // These two segments form a check mark inside the card.
                line(11f, 10f, 13f, 12.5f, 1.7f)
                line(13f, 12.5f, 17f, 7.5f, 1.7f)
                // Three short lines left of the card, at y 7, 12 and 17.
                line(4f, 7f, 8f, 7f, 1.6f)
                line(4f, 12f, 8f, 12f, 1.6f)
                line(4f, 17f, 8f, 17f, 1.6f)
            }
            "attach" -> {
                // Open stroke of nested U-turns, each turn a cubic, ending inside the inner loop
                // at (10,9).
                val path = Path().apply {
                    moveTo(16.5f * u, 8f * u)
                    lineTo(16.5f * u, 16f * u)
                    cubicTo(16.5f * u, 19f * u, 7.5f * u, 19f * u, 7.5f * u, 16f * u)
                    lineTo(7.5f * u, 7f * u)
                    cubicTo(7.5f * u, 4.5f * u, 14f * u, 4.5f * u, 14f * u, 7f * u)
                    lineTo(14f * u, 15f * u)
                    cubicTo(14f * u, 16.5f * u, 10f * u, 16.5f * u, 10f * u, 15f * u)
                    lineTo(10f * u, 9f * u)
                }
                drawPath(
                    path,
                    tint,
                    style = Stroke(1.6f * u, cap = StrokeCap.Round)
                )
            }
            "pin", "pin_filled" -> {
                // One outline serves both pin names; it closes back to (8,3).
                val path = Path().apply {
                    moveTo(8f * u, 3f * u); lineTo(16f * u, 3f * u); lineTo(15f * u, 8f * u); lineTo(19f * u, 12f * u)
                    lineTo(14f * u, 13f * u); lineTo(12f * u, 21f * u); lineTo(10f * u, 13f * u); lineTo(5f * u, 12f * u); lineTo(9f * u, 8f * u); close()
                }
                // The filled variant differs only in paint style.
                drawPath(path, tint, style = if (name == "pin_filled") Fill else Stroke(1.7f * u))
            }
            "eye" -> {
                // Two cubics through (2,12) and (22,12) form the upper and lower lids.
                val path = Path().apply {
                    moveTo(2f * u, 12f * u)
                    cubicTo(6f * u, 5f * u, 18f * u, 5f * u, 22f * u, 12f * u)
                    cubicTo(18f * u, 19f * u, 6f * u, 19f * u, 2f * u, 12f * u)
                }
                drawPath(path, tint, style = Stroke(1.8f * u, cap = StrokeCap.Round))
                // The pupil is a radius-2.5 ring at the centre.
                drawCircle(tint, radius = 2.5f * u, center = point(12f, 12f), style = Stroke(1.8f * u))
            }
            "eye_off" -> {
                // Uses the default 1.8 width.
                line(3f, 3f, 21f, 21f)
                // Only part of the eye is drawn: a short curve from (5,7) to the corner, then the
                // lower lid, then back up to (18,7).
                val path = Path().apply {
                    moveTo(5f * u, 7f * u); cubicTo(2f * u, 9f * u, 1.5f * u, 12f * u, 2f * u, 12f * u)
                    cubicTo(6f * u, 19f * u, 18f * u, 19f * u, 22f * u, 12f * u)
                    cubicTo(21f * u, 10f * u, 20f * u, 9f * u, 18f * u, 7f * u)
                }
                drawPath(path, tint, style = Stroke(1.7f * u, cap = StrokeCap.Round))
            }
            "sessions" -> {
                // One Stroke is shared by both rows.
                val stroke = Stroke(1.6f * u)
                drawRoundRect(
                    tint,
                    topLeft = point(3f, 4f),
                    size = Size(18f * u, 5f * u),
                    cornerRadius = CornerRadius(2f * u, 2f * u),
                    style = stroke
                )
                drawRoundRect(
                    tint,
                    topLeft = point(3f, 11f),
                    size = Size(18f * u, 5f * u),
                    cornerRadius = CornerRadius(2f * u, 2f * u),
                    style = stroke
                )
                // Two list lines below the rows at y 18 and 21, inset to x 7 to 17.
                line(7f, 18f, 17f, 18f, 1.6f)
                line(7f, 21f, 17f, 21f, 1.6f)
            }
            "archive_box" -> {
                // Round joins apply only to this stroke; the lid and handle lines use round caps
                // from line.
                val stroke = Stroke(1.7f * u, join = StrokeJoin.Round)
                drawRoundRect(
                    tint,
                    topLeft = point(4f, 7f),
                    size = Size(16f * u, 14f * u),
                    cornerRadius = CornerRadius(2.2f * u, 2.2f * u),
                    style = stroke
                )
                // The lid runs x 3 to 21, one unit past the box on each side.
                line(3f, 7f, 21f, 7f, 1.8f)
                line(9f, 12f, 15f, 12f, 1.8f)
            }
            "theme" -> {
                // Theme: a ring, a filled half-disc and eight rays.
                drawCircle(tint, radius = 7f * u, center = point(12f, 12f), style = Stroke(1.7f * u))
                // Angles run clockwise from 3 o'clock, so starting at 90 and sweeping 180 covers
                // the left half. useCenter with the default fill paints a solid half-disc of
                // radius 4.
                drawArc(
                    tint,
                    startAngle = 90f,
                    sweepAngle = 180f,
                    useCenter = true,
                    topLeft = point(8f, 8f),
                    size = Size(8f * u, 8f * u)
                )
                // Rays every 45 degrees, from radius 9.2 to 10.8; i = 0 gives (21.2,12) to
                // (22.8,12).
                repeat(8) { i ->
                    val angle = Math.toRadians(i * 45.0)
                    // cos and sin return Double, so each coordinate is converted to Float before
                    // the centre offset is added.
                    line(
                        (cos(angle) * 9.2f).toFloat() + 12f,
                        (sin(angle) * 9.2f).toFloat() + 12f,
                        (cos(angle) * 10.8f).toFloat() + 12f,
                        (sin(angle) * 10.8f).toFloat() + 12f
                    )
                }
            }
            "menu" -> {
                // Two bars, the lower one shorter, ending at x 15.
                line(4f, 7f, 20f, 7f, 1.8f); line(4f, 16f, 15f, 16f, 1.8f)
            }
            "more" -> {
                // Three filled dots on the centre line at x 5, 12 and 19.
                listOf(5f, 12f, 19f).forEach { x -> drawCircle(tint, radius = 1.3f * u, center = point(x, 12f)) }
            }
            "play" -> {
                // Closed triangle, pointing right, with its tip at (19,12).
                val path = Path().apply { moveTo(8f * u, 5f * u); lineTo(19f * u, 12f * u); lineTo(8f * u, 19f * u); close() }
                drawPath(path, tint, style = Stroke(1.7f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            "stop" -> {
                // Filled, since no style is passed.
                drawRoundRect(tint, topLeft = point(6f, 6f), size = Size(12f * u, 12f * u), cornerRadius = CornerRadius(2f * u, 2f * u))
            }
            "spark" -> {
                // A large sparkle spanning x 2 to 18 and a small one at the top right, within y
                // 1.8 to 8.2.
                sparkle(10f, 13f, 8f); sparkle(19f, 5f, 3.2f)
            }
            "send" -> {
                val path = Path().apply {
                    // Filled four-point outline: the tail at (3,11), the tip at (20.5,3.5), then
                    // an inner vertex at (11.6,13.2).
                    moveTo(3f * u, 11f * u); lineTo(20.5f * u, 3.5f * u); lineTo(15.2f * u, 21f * u); lineTo(11.6f * u, 13.2f * u); close()
                }
                drawPath(path, tint)
                // A thin line from the inner vertex to the tip.
                line(11.6f, 13.2f, 20.5f, 3.5f, 1.1f)
            }
            "chat" -> {
                // Closed bubble outline with a tail dropping to (5,20).
                val path = Path().apply {
                    moveTo(4f * u, 5f * u); lineTo(20f * u, 5f * u); lineTo(20f * u, 16f * u); lineTo(9f * u, 16f * u); lineTo(5f * u, 20f * u)
                    lineTo(5f * u, 16f * u); lineTo(4f * u, 16f * u); close()
                }
                drawPath(path, tint, style = Stroke(1.7f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            "pause" -> {
                // Two thick vertical bars at x 9 and 15.
                val width = 2.2f
                line(9f, 5f, 9f, 19f, width); line(15f, 5f, 15f, 19f, width)
            }
            "cloud" -> {
                // Closed outline of three cubics; close() draws the flat base from (18,18) back to
                // (7,18).
                val cloudPath = Path().apply {
                    moveTo(7f * u, 18f * u)
                    cubicTo(2f * u, 18f * u, 2f * u, 11f * u, 7f * u, 10f * u)
                    cubicTo(8f * u, 4f * u, 17f * u, 4f * u, 18f * u, 10f * u)
                    cubicTo(23f * u, 10f * u, 23f * u, 18f * u, 18f * u, 18f * u)
                    close()
                }
                drawPath(cloudPath, tint, style = Stroke(1.6f * u, cap = StrokeCap.Round))
            }
            "back" -> {
                // Shaft first, then the two arrowhead strokes from the tip at (5,12).
                val width = 2.0f
                line(19f, 12f, 5f, 12f, width); line(5f, 12f, 12f, 5f, width); line(5f, 12f, 12f, 19f, width)
            }
            "arrow_up" -> {
                // Shaft from the bottom to the tip at (12,4), then the two head strokes.
                val width = 2.0f
                line(12f, 20f, 12f, 4f, width); line(5f, 11f, 12f, 4f, width); line(12f, 4f, 19f, 11f, width)
            }
            "chevron_left" -> {
                // Each chevron is two default-width segments meeting at the point where it turns.
                line(15f, 5f, 8f, 12f); line(8f, 12f, 15f, 19f)
            }
            "chevron_right" -> {
                line(9f, 5f, 16f, 12f); line(16f, 12f, 9f, 19f)
            }
            "chevron_up" -> {
                line(5f, 15f, 12f, 8f); line(12f, 8f, 19f, 15f)
            }
            "chevron_down" -> {
                line(5f, 9f, 12f, 16f); line(12f, 16f, 19f, 9f)
            }
            "expand" -> {
                // Four corner brackets, each two segments five units long.
                line(9f, 4f, 4f, 4f); line(4f, 4f, 4f, 9f); line(15f, 4f, 20f, 4f); line(20f, 4f, 20f, 9f)
                line(4f, 15f, 4f, 20f); line(4f, 20f, 9f, 20f); line(15f, 20f, 20f, 20f); line(20f, 20f, 20f, 15f)
            }
            "tune" -> {
                // Three full-width tracks.
                line(3f, 6f, 21f, 6f, 1.7f); line(3f, 12f, 21f, 12f, 1.7f); line(3f, 18f, 21f, 18f, 1.7f)
                // Knobs sit at x 8, 16 and 10, one on each track.
                drawCircle(tint, radius = 2.4f * u, center = point(8f, 6f), style = Stroke(1.7f * u))
                drawCircle(tint, radius = 2.4f * u, center = point(16f, 12f), style = Stroke(1.7f * u))
                drawCircle(tint, radius = 2.4f * u, center = point(10f, 18f), style = Stroke(1.7f * u))
            }
            "share" -> {
                // Upward arrow from (12,15) to (12,3).
                line(12f, 15f, 12f, 3f, 1.8f); line(8f, 7f, 12f, 3f, 1.8f); line(12f, 3f, 16f, 7f, 1.8f)
                // Open tray whose top has a gap from x 7 to 17, so the arrow passes through it.
                val shareTray = Path().apply { moveTo(7f * u, 10f * u); lineTo(4f * u, 10f * u); lineTo(4f * u, 21f * u); lineTo(20f * u, 21f * u); lineTo(20f * u, 10f * u); lineTo(17f * u, 10f * u) }
                drawPath(shareTray, tint, style = Stroke(1.7f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            "link" -> {
                // In pixels, passed straight to Stroke.
                val width = 1.8f * u
                // Three moveTo calls give three separate subpaths, drawn with one stroke: a
                // diagonal bar and two hooked links.
                val linkPath = Path().apply {
                    moveTo(9f * u, 15f * u); lineTo(15f * u, 9f * u)
                    moveTo(8f * u, 12f * u); cubicTo(3f * u, 15f * u, 4f * u, 20f * u, 8f * u, 20f * u)
                    cubicTo(10f * u, 20f * u, 12f * u, 18f * u, 13f * u, 16f * u)
                    moveTo(11f * u, 8f * u); cubicTo(14f * u, 3f * u, 20f * u, 3f * u, 20f * u, 8f * u)
                    cubicTo(20f * u, 10f * u, 18f * u, 12f * u, 16f * u, 13f * u)
                }
                drawPath(linkPath, tint, style = Stroke(width, cap = StrokeCap.Round))
            }
            "download" -> {
                val width = 1.8f
                // Shaft down to (12,15) with the head opening upward from there.
                line(12f, 4f, 12f, 15f, width); line(12f, 15f, 7.5f, 10.5f, width); line(12f, 15f, 16.5f, 10.5f, width)
                // A base line below the arrow at y 19.5.
                line(5f, 19.5f, 19f, 19.5f, width)
            }
            "plus" -> {
                val width = 2.0f
                // A cross through the centre.
                line(12f, 4f, 12f, 20f, width); line(4f, 12f, 20f, 12f, width)
            }
            "close" -> {
                // Two diagonals crossing at (12,12).
                line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f)
            }
            "star" -> {
                // Ten vertices alternate between outer points and inner notches, starting from the
                // top point.
                val path = Path().apply {
                    moveTo(12f * u, 3f * u)
                    lineTo(14.6f * u, 9f * u); lineTo(21f * u, 9.6f * u); lineTo(16f * u, 13.8f * u); lineTo(17.6f * u, 20.5f * u)
                    lineTo(12f * u, 16.8f * u); lineTo(6.4f * u, 20.5f * u); lineTo(8f * u, 13.8f * u)
                    lineTo(3f * u, 9.6f * u); lineTo(9.4f * u, 9f * u); close()
                }
                drawPath(path, tint, style = Stroke(1.6f * u, join = StrokeJoin.Round))
            }
            "mic" -> {
                val width = 1.8f * u
                // The capsule's 3-unit corner radius is half its 6-unit width, so its ends are
                // fully round.
                drawRoundRect(tint, topLeft = point(9f, 3f), size = Size(6f * u, 10f * u), cornerRadius = CornerRadius(3f * u, 3f * u), style = Stroke(width))
                // Open cradle under the capsule, from (6,11) down through (12,17) and up to
                // (18,11).
                val micTray = Path().apply { moveTo(6f * u, 11f * u); cubicTo(6f * u, 15f * u, 8.5f * u, 17f * u, 12f * u, 17f * u); cubicTo(15.5f * u, 17f * u, 18f * u, 15f * u, 18f * u, 11f * u) }
                drawPath(micTray, tint, style = Stroke(width, cap = StrokeCap.Round))
                // Stand and base.
                line(12f, 17f, 12f, 21f, 1.8f); line(8.5f, 21f, 15.5f, 21f, 1.8f)
            }
            "retry" -> {
                // In grid units: the line helper scales it, but the path stroke below must
                // multiply by u itself.
                val width = 1.8f
                // Open arc of three cubics, from (20,10) round the left side to (19,16).
                val retryArc = Path().apply { moveTo(20f * u, 10f * u); cubicTo(19f * u, 5f * u, 14f * u, 3f * u, 9f * u, 5f * u); cubicTo(4f * u, 7f * u, 3f * u, 13f * u, 6f * u, 17f * u); cubicTo(9f * u, 21f * u, 16f * u, 21f * u, 19f * u, 16f * u) }
                drawPath(retryArc, tint, style = Stroke(width * u, cap = StrokeCap.Round))
                // An arrowhead corner at the arc's start point (20,10).
                line(20f, 4f, 20f, 10f, width); line(20f, 10f, 14f, 10f, width)
            }
            "search" -> {
                // The lens sits up and left of centre.
                drawCircle(tint, radius = 6.5f * u, center = point(10.5f, 10.5f), style = Stroke(1.8f * u))
                // The handle starts near the lens edge: 10.5 + 6.5 divided by √2 is about 15.1.
                val width = 1.9f; line(15.3f, 15.3f, 21f, 21f, width)
            }
            "phone" -> {
                val width = 1.7f
                // A tall frame with 3-unit corners.
                drawRoundRect(tint, topLeft = point(6f, 2f), size = Size(12f * u, 20f * u), cornerRadius = CornerRadius(3f * u, 3f * u), style = Stroke(width * u))
                // A short bar near the bottom of the frame.
                line(10f, 18.5f, 14f, 18.5f, width)
            }
            "person" -> {
                // Head ring at (12,7.8).
                drawCircle(tint, radius = 3.25f * u, center = point(12f, 7.8f), style = Stroke(1.8f * u))
                // Open shoulder curve from (4.5,20) up to (12,14) and down to (19.5,20).
                val width = 1.8f * u; val shoulders = Path().apply { moveTo(4.5f * u, 20f * u); cubicTo(5.1f * u, 16.1f * u, 7.7f * u, 14f * u, 12f * u, 14f * u); cubicTo(16.3f * u, 14f * u, 18.9f * u, 16.1f * u, 19.5f * u, 20f * u) }
                drawPath(shoulders, tint, style = Stroke(width, cap = StrokeCap.Round))
            }
            "chart" -> {
                val width = 1.7f
                // A baseline and three bars of height 7, 12 and 5.
                line(4f, 20f, 20f, 20f, width); line(7f, 20f, 7f, 13f, width); line(12f, 20f, 12f, 8f, width); line(17f, 20f, 17f, 15f, width)
            }
            "delete" -> {
                // A lid line and a narrower handle above it.
                val width = 1.8f; line(4f, 7f, 20f, 7f, width); line(9f, 4f, 15f, 4f, width)
                // The can body begins at y 8, one unit below the lid.
                drawRoundRect(tint, topLeft = point(6f, 8f), size = Size(12f * u, 13f * u), cornerRadius = CornerRadius(2f * u, 2f * u), style = Stroke(1.7f * u))
                // Two inner slats at a thinner 1.4 width.
                val stroke = 1.4f; line(10f, 11f, 10f, 17f, stroke); line(14f, 11f, 14f, 17f, stroke)
            }
            "settings" -> {
                // Outer ring of radius 7.2 and a hub of radius 2.4.
                drawCircle(tint, radius = 7.2f * u, center = point(12f, 12f), style = Stroke(1.8f * u))
                drawCircle(tint, radius = 2.4f * u, center = point(12f, 12f), style = Stroke(1.8f * u))
                // Eight teeth from radius 8.7 to 10.8, just outside the 7.2 ring.
                repeat(8) { i ->
                    val angle = Math.toRadians(i * 45.0)
                    line((cos(angle) * 8.7f).toFloat() + 12f, (sin(angle) * 8.7f).toFloat() + 12f, (cos(angle) * 10.8f).toFloat() + 12f, (sin(angle) * 10.8f).toFloat() + 12f)
                }
            }
            "route" -> {
                // End rings at opposite corners, (5,19) and (19,5).
                drawCircle(tint, radius = 3f * u, center = point(5f, 19f), style = Stroke(1.7f * u))
                drawCircle(tint, radius = 3f * u, center = point(19f, 5f), style = Stroke(1.7f * u))
                // One cubic links the two rings, starting and ending near their edges.
                val width = 1.7f * u; val routeCurve = Path().apply { moveTo(7.5f * u, 17f * u); cubicTo(13f * u, 15f * u, 11f * u, 9f * u, 16.5f * u, 7f * u) }
                drawPath(routeCurve, tint, style = Stroke(width, cap = StrokeCap.Round))
            }
            "pulse" -> {
                // A flat line with one spike up to y 6 and one dip down to y 18, then flat again
                // to x 21.
                val path = Path().apply { moveTo(3f * u, 12f * u); lineTo(7f * u, 12f * u); lineTo(9.5f * u, 6f * u); lineTo(13f * u, 18f * u); lineTo(15.5f * u, 12f * u); lineTo(21f * u, 12f * u) }
                drawPath(path, tint, style = Stroke(1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}
