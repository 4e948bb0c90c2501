package com.lanlevio.futureai.ui.liquid

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntSize

/**
 * 记录页面上最近一次按下的位置、最近一次点开的控件与返回按键的位置，
 * 页面转场据此算出缩放原点。Positions are in the coordinates of the node that
 * [trackPageOrigins] is attached to; [resize] gives that node's size.
 */
class PageOriginTracker {
    private var size = IntSize.Zero
    private var lastPointer = Offset.Unspecified
    private var lastControl: Rect? = null
    private var backPress = Offset.Unspecified
    /** Origin held for the running predictive back gesture, or null when none runs. */
    private var backPreview: TransformOrigin? = null

    fun resize(size: IntSize) {
        this.size = size
    }

    fun record(position: Offset) {
        lastPointer = position
    }

    /** A back control was pressed here; the next back preview grows out of this point. */
    fun recordBackPress(position: Offset) {
        backPress = position
    }

    fun recordControl(rect: Rect) {
        lastControl = rect
    }

    /** The last press position, or the page centre before any press. */
    fun recentPointer(): Offset =
        if (lastPointer.isSpecified) lastPointer else Offset(size.width / 2f, size.height / 2f)

    fun recentControl(): Rect? = lastControl

    /**
     * Origin for a predictive back gesture at [touch]. The first call of a gesture fixes it (at the
     * pressed back control when one was recorded, else at the touch), so the page does not wander
     * while the finger moves.
     */
    fun previewBack(touch: Offset): TransformOrigin =
        backPreview ?: originOf(if (backPress.isSpecified) backPress else touch).also { backPreview = it }

    /** Ends the running back preview; the next gesture picks a new origin. */
    fun cancelBackPreview() {
        backPreview = null
        backPress = Offset.Unspecified
    }

    private fun originOf(point: Offset): TransformOrigin {
        if (size.width <= 0 || size.height <= 0 || !point.isSpecified) return TransformOrigin.Center
        return TransformOrigin(
            (point.x / size.width).coerceIn(0f, 1f),
            (point.y / size.height).coerceIn(0f, 1f),
        )
    }
}
