package com.lanlevio.futureai.ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/**
 * 连续曲线圆角（squircle）：圆角从直边开始就逐渐弯曲，而不是在切点处突然变为圆弧。
 *
 * Each corner starts up to 1.28 × radius away from the vertex and is drawn as one cubic curve.
 * When the side is too short for that run-out (a capsule), the corner falls back to a circular
 * quarter, so capsules keep round ends.
 */
class ContinuousCornerShape(
    topStart: CornerSize,
    topEnd: CornerSize,
    bottomEnd: CornerSize,
    bottomStart: CornerSize,
) : CornerBasedShape(topStart, topEnd, bottomEnd, bottomStart) {

    constructor(radius: Dp) : this(CornerSize(radius), CornerSize(radius), CornerSize(radius), CornerSize(radius))

    override fun copy(
        topStart: CornerSize,
        topEnd: CornerSize,
        bottomEnd: CornerSize,
        bottomStart: CornerSize,
    ): CornerBasedShape = ContinuousCornerShape(topStart, topEnd, bottomEnd, bottomStart)

    override fun createOutline(
        size: Size,
        topStart: Float,
        topEnd: Float,
        bottomEnd: Float,
        bottomStart: Float,
        layoutDirection: LayoutDirection,
    ): Outline {
        if (topStart + topEnd + bottomEnd + bottomStart == 0f) {
            return Outline.Rectangle(size.toRect())
        }
        val ltr = layoutDirection == LayoutDirection.Ltr
        val topLeft = if (ltr) topStart else topEnd
        val topRight = if (ltr) topEnd else topStart
        val bottomRight = if (ltr) bottomEnd else bottomStart
        val bottomLeft = if (ltr) bottomStart else bottomEnd
        val w = size.width
        val h = size.height
        val half = min(w, h) / 2f
        val tl = corner(topLeft, half)
        val tr = corner(topRight, half)
        val br = corner(bottomRight, half)
        val bl = corner(bottomLeft, half)
        val path = Path().apply {
            moveTo(tl.extent, 0f)
            lineTo(w - tr.extent, 0f)
            cubicTo(w - tr.control, 0f, w, tr.control, w, tr.extent)
            lineTo(w, h - br.extent)
            cubicTo(w, h - br.control, w - br.control, h, w - br.extent, h)
            lineTo(bl.extent, h)
            cubicTo(bl.control, h, 0f, h - bl.control, 0f, h - bl.extent)
            lineTo(0f, tl.extent)
            cubicTo(0f, tl.control, tl.control, 0f, tl.extent, 0f)
            close()
        }
        return Outline.Generic(path)
    }

    /** How far the corner reaches along each side, and how far its control points sit from the vertex. */
    private class Corner(val extent: Float, val control: Float)

    private fun corner(radius: Float, half: Float): Corner {
        val r = radius.coerceIn(0f, half)
        if (r <= 0f) return Corner(0f, 0f)
        // 1 when there is room for the full 1.28 × r run-out, 0 when r already reaches half the
        // short side.
        val smoothing = ((half - r) / (0.28f * r)).coerceIn(0f, 1f)
        val extent = r * (1f + 0.28f * smoothing)
        // 0.4477 × r is the circular quarter (1 − 0.5523); the smooth corner pulls its control
        // points closer to the vertex relative to its longer run-out.
        val control = CIRCLE_CONTROL * r + (SMOOTH_CONTROL * extent - CIRCLE_CONTROL * r) * smoothing
        return Corner(extent, control)
    }

    override fun toString(): String =
        "ContinuousCornerShape(topStart = $topStart, topEnd = $topEnd, bottomEnd = $bottomEnd, bottomStart = $bottomStart)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContinuousCornerShape) return false
        return topStart == other.topStart && topEnd == other.topEnd &&
            bottomEnd == other.bottomEnd && bottomStart == other.bottomStart
    }

    override fun hashCode(): Int {
        var result = topStart.hashCode()
        result = 31 * result + topEnd.hashCode()
        result = 31 * result + bottomEnd.hashCode()
        result = 31 * result + bottomStart.hashCode()
        return result
    }

    private companion object {
        const val CIRCLE_CONTROL = 0.4477f
        const val SMOOTH_CONTROL = 0.36f
    }
}
