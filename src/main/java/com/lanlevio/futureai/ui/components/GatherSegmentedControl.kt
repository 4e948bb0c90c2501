/*
 * Draws a row of equal-width tabs inside a rounded track, with a sliding indicator behind the
 * chosen one. A tap goes through each tab's selectable, and a horizontal drag across the track
 * moves the indicator with the finger, then commits the option under it on release. The gesture
 * handler, the indicator animation and the label colours share the drag state (dragging,
 * dragPosition, dragIndex), so while a drag is active all three follow the finger instead of the
 * selected value. segmentedIndexAt turns an x coordinate into an option index, mirrored in RTL the
 * same way the indicator mirrors the current selection.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.touchGlow
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape

/**
 * The selected value is matched by equality against option values; if nothing matches, the
 * indicator and the highlighted label fall back to the first option, though no tab reports itself
 * as selected.
 */
@Composable
fun <T> GatherSegmentedControl(
    options: List<Pair<T, String>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // An empty list draws nothing, which also keeps the divisions by options.size below from
    // dividing by zero.
    if (options.isEmpty()) return
    val spec = LocalLiquidSpec.current
    val reduceMotion = LocalGlassPrefs.current.reduceMotion
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The pointerInput block is keyed only on options, enabled and rtl, so it reads onSelected
    // through this updated state to call the latest lambda without restarting the gesture
    // detector.
    val callback by rememberUpdatedState(onSelected)
    var dragging by remember { mutableStateOf(false) }
    // Measured from the track's left edge, and used as the indicator's target only while dragging.
    var dragPosition by remember { mutableStateOf(0.dp) }
    var dragIndex by remember { mutableIntStateOf(0) }
    val shape = ContinuousCornerShape(17.dp)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .touchGlow(shape, false, enabled, highlight = false)
            .clip(shape)
            .background((if (spec.isLight) Color.Black else Color.White).copy(alpha = 0.045f))
            .border(0.6.dp, spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.62f else 0.42f), shape)
            .selectableGroup()
            .pointerInput(options, enabled, rtl) {
                // Disabled controls get no drag handling; enabled is a key, so the block restarts
                // when it changes.
                if (!enabled) return@pointerInput
                // Example: a 300px track with 3 options gives 100px segments; a finger at 250px
                // gives index 2 and a position of 150 clamped to 0..200, so 150px; a finger at
                // 30px clamps to 0.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragging = true
                        dragIndex = segmentedIndexAt(offset.x, size.width.toFloat(), options.size, rtl)
                        val segment = size.width.toFloat() / options.size
                        // Centre the indicator under the finger, kept inside the track.
                        dragPosition = with(density) { (offset.x - segment / 2f).coerceIn(0f, size.width - segment).toDp() }
                    },
                    onDragEnd = {
                        dragging = false
                        options.getOrNull(dragIndex)?.let { callback(it.first) }
                    },
                    onDragCancel = { dragging = false },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragIndex = segmentedIndexAt(change.position.x, size.width.toFloat(), options.size, rtl)
                        val segment = size.width.toFloat() / options.size
                        dragPosition = with(density) { (change.position.x - segment / 2f).coerceIn(0f, size.width - segment).toDp() }
                    },
                )
            },
    ) {
        val segmentWidth = maxWidth / options.size
        // The indicator slot stays in option order, and visualIndex below mirrors it for RTL.
        val selectedIndex = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
        // Selection is kept in option order. In RTL the indicator uses the mirrored index, the
        // same mirroring segmentedIndexAt applies to drag positions; both are placed from the left
        // edge, without a second mirroring.
        val visualIndex = if (rtl) options.lastIndex - selectedIndex else selectedIndex
        // While dragging, a stiff, well-damped spring keeps the indicator close behind the finger;
        // otherwise a softer, bouncier spring settles it into its slot; reduce-motion snaps
        // instead. Example: 3 options on 300dp with index 1 selected gives a target of 100dp.
        val position by animateDpAsState(
            targetValue = if (dragging) dragPosition else segmentWidth * visualIndex,
            animationSpec = if (reduceMotion) snap() else spring(
                dampingRatio = if (dragging) .9f else .72f,
                stiffness = if (dragging) 850f else 520f,
            ),
            label = "segment-position",
        )
        // Aligned to the absolute top-left so that absoluteOffset is not mirrored by the layout
        // direction.
        Box(Modifier.matchParentSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
            val indicatorShape = ContinuousCornerShape(14.dp)
            Box(
                Modifier
                    .absoluteOffset { with(density) { IntOffset(position.roundToPx() + 3.dp.roundToPx(), 0) } }
                    .width((segmentWidth - 6.dp).coerceAtLeast(0.dp))
                    .fillMaxHeight()
                    .padding(vertical = 3.dp)
                    .shadow(
                        elevation = if (spec.isLight) 2.dp else 0.5.dp,
                        shape = indicatorShape,
                        ambientColor = Color.Black.copy(alpha = 0.045f),
                        spotColor = Color.Black.copy(alpha = 0.065f),
                    )
                    .clip(indicatorShape)
                    .background(Color.White.copy(alpha = if (spec.isLight) 0.96f else 0.105f), indicatorShape)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.White.copy(alpha = if (spec.isLight) 0.22f else 0.08f), Color.Transparent),
                        ),
                        indicatorShape,
                    )
                    .border(0.65.dp, Color.White.copy(alpha = if (spec.isLight) 0.48f else 0.18f), indicatorShape),
            )
        }
        // Drawn after the indicator so the labels sit above it. In RTL the Row places option 0 at
        // the right, which matches the mirrored index.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            options.forEachIndexed { index, (value, label) ->
                val interaction = remember(value) { MutableInteractionSource() }
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp).touchGlow(shape, true, enabled, interaction)
                        .selectable(selected == value, interactionSource = interaction, indication = null, enabled = enabled, role = Role.Tab) { callback(value) }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if ((if (dragging) dragIndex else selectedIndex) == index) spec.text else spec.muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/**
 * Example: width 300, count 3, x 250 gives 2.5, which truncates to 2, or 0 in RTL. A single
 * option, a zero width or a non-finite x all give 0.
 */
internal fun segmentedIndexAt(x: Float, width: Float, count: Int, rtl: Boolean): Int {
    if (count <= 1 || width <= 0f || !x.isFinite()) return 0
    // toInt truncates toward zero, so a slightly negative x maps to 0, and x past the width clamps
    // to the last index.
    val raw = (x / width * count).toInt().coerceIn(0, count - 1)
    return if (rtl) count - 1 - raw else raw
}
