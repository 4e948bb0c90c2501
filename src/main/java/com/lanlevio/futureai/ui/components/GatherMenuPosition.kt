/*
 * Places a popup beside its anchor while keeping it at least `margin` pixels inside the window on
 * every side. The horizontal position starts from the anchor's start edge, or from its centre, and
 * switches to the opposite edge alignment when that start point falls out of range. The vertical
 * position sits below the anchor after `gap`, and moves above when asked to or when it would
 * overflow. It then derives a transform origin that points at the anchor's centre and passes it
 * with the final offset to `onPosition` before returning that offset.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class GatherMenuPosition(
    private val gap: Int,
    private val margin: Int,
    private val offset: IntOffset,
    private val preferAbove: Boolean = false,
    private val centerHorizontally: Boolean = false,
    private val onPosition: (TransformOrigin, IntOffset) -> Unit = { _, _ -> },
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The floor at `margin` keeps `margin..maxX` a valid range when the popup is wider than
        // the window, because `coerceIn` throws when its minimum exceeds its maximum.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
        val preferredX = if (centerHorizontally) {
            anchorBounds.center.x - popupContentSize.width / 2
        } else if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.left
        } else {
            anchorBounds.right - popupContentSize.width
        }
        // Aligns the other edge. For example, in LTR with the anchor spanning 300..400, a popup
        // 200 wide, a window 420 wide and a margin of 8, maxX is 212. The preferred 300 is out of
        // range, so the alternate 200 is used.
        val alternateX = if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.right - popupContentSize.width
        } else {
            anchorBounds.left
        }
        // `offset.x` is added after the choice is made, and the clamp then forces the sum back
        // into the margins.
        val x = (if (preferredX !in margin..maxX) alternateX else preferredX)
            .plus(offset.x)
            .coerceIn(margin, maxX)

        // Below the anchor by default; flips above when asked to or when it would not fit.
        val preferred = anchorBounds.bottom + gap + offset.y
        val above = anchorBounds.top - gap - popupContentSize.height + offset.y
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)
        val y = when {
            // `preferAbove` only applies when the above position still clears the top margin;
            // otherwise the fit test below decides.
            preferAbove && above >= margin -> above
            // When below would overflow, above is chosen even if it crosses the top margin, and
            // the final clamp pulls it back to `margin`.
            preferred + popupContentSize.height > windowSize.height - margin -> above
            else -> preferred
        }.coerceIn(margin, maxY)
        // Each component is the anchor centre's fraction across the popup, clamped to 0..1. With
        // the anchor centre at 350, x at 200 and a width of 200, it is 0.75. The floor of 1 avoids
        // dividing by zero for empty content.
        val origin = TransformOrigin(
            ((anchorBounds.center.x - x).toFloat() / popupContentSize.width.coerceAtLeast(1))
                .coerceIn(0f, 1f),
            ((anchorBounds.center.y - y).toFloat() / popupContentSize.height.coerceAtLeast(1))
                .coerceIn(0f, 1f),
        )
        val position = IntOffset(x, y)
        onPosition(origin, position)
        return position
    }
}
