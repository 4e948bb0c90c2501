package com.lanlevio.futureai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalDragOrCancellation
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Remembers a [ContinuousDrawerState] whose open/closed value survives recreation.
 */
@Composable
internal fun rememberContinuousDrawerState(initialValue: DrawerValue = DrawerValue.Closed): ContinuousDrawerState =
    rememberSaveable(
        saver = Saver(
            save = { it.isOpen },
            restore = { ContinuousDrawerState(it) },
        ),
    ) { ContinuousDrawerState(initialValue == DrawerValue.Open) }

/**
 * Drawer whose reveal follows the drag continuously, instead of only showing/hiding the sheet like
 * M3 `ModalNavigationDrawer`. Opens from the start edge (left in LTR, right in RTL); a scrim tap
 * closes it.
 */
@Composable
internal fun ContinuousNavigationDrawer(
    drawerContent: @Composable () -> Unit,
    modifier: Modifier,
    state: ContinuousDrawerState,
    gesturesEnabled: Boolean,
    scrimColor: Color,
    content: @Composable () -> Unit,
) {
    // RTL flips which edge the sheet opens from and the sign of a right-open drag.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val sign = if (rtl) -1f else 1f
    val scope = rememberCoroutineScope()
    // Reduced-motion preference, handed to the state.
    val reduceMotion = LocalGlassPrefs.current.reduceMotion
    // Width of the start-edge strip in which a drag can open the drawer.
    val edgeWidthPx = with(LocalDensity.current) { 20.dp.toPx() }
    // Fling-velocity threshold, handed to the state.
    val flingThresholdPx = with(LocalDensity.current) { 500.dp.toPx() }
    // Runs after each committed composition, so the state sees the current preference and
    // density-scaled threshold without the values being written mid-composition.
    SideEffect {
        state.reducedMotion = reduceMotion
        state.flingThresholdPx = flingThresholdPx
    }

    // Shared by the scrim and the drawer pane: follow the drag, then let settle decide from the
    // release velocity.
    val dragModifier = Modifier.pointerInput(state, gesturesEnabled, rtl) {
        // The keys restart this block when gesturesEnabled changes; when false it installs no
        // handler.
        if (gesturesEnabled) {
            val velocityTracker = VelocityTracker()
            // Generation of the current drag session, from beginDrag; passed to settle.
            var dragGeneration = 0L
            // onDragEnd and onDragCancel copy dragGeneration before launching, so a drag that
            // starts before settle runs cannot change the generation passed to it.
            detectHorizontalDragGestures(
                onDragStart = {
                    velocityTracker.resetTracking()
                    dragGeneration = state.beginDrag()
                },
                onDragEnd = {
                    val finished = dragGeneration
                    // Physical velocity → logical (rightward +) so a rightward fling opens in RTL.
                    val vx = velocityTracker.calculateVelocity().x * sign
                    scope.launch { state.settle(vx, finished) }
                },
                onDragCancel = {
                    val finished = dragGeneration
                    scope.launch { state.settle(dragGeneration = finished) }
                },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    state.dragBy(dragAmount * sign)   // map to logical (rightward +)
                },
            )
        }
    }

    // Drag in from the start edge to open: only gestures whose down lands inside the edge strip
    // are handled.
    val edgeDragModifier = Modifier.pointerInput(state, gesturesEnabled, rtl, edgeWidthPx) {
        if (gesturesEnabled) {
            awaitEachGesture {
                // requireUnconsumed = false lets a down that a child of the content already
                // consumed (a button, say) still start an edge drag.
                val down = awaitFirstDown(requireUnconsumed = false)
                // In RTL the strip is measured from the right edge: with a width of 1080 px and a
                // 40 px strip, only downs at x >= 1040 count.
                val nearEdge = if (rtl) down.position.x >= size.width - edgeWidthPx
                               else      down.position.x <= edgeWidthPx
                // Nothing is consumed here, so gestures outside the strip reach the content
                // unchanged.
                if (!nearEdge) return@awaitEachGesture
                // Seeded with the down position so even a short fling has a starting sample.
                val velocityTracker = VelocityTracker().apply { addPosition(down.uptimeMillis, down.position) }
                // Generation of the current drag session, from beginDrag; passed to settle.
                var dragGeneration = 0L
                // beginDrag runs only once touch slop is crossed. overSlop, the distance past the
                // slop, is applied at once so the drawer does not lag behind the finger.
                val started = awaitHorizontalTouchSlopOrCancellation(down.id) { change, overSlop ->
                    change.consume()
                    dragGeneration = state.beginDrag()
                    state.dragBy(overSlop * sign)
                }
                // A null result means the slop was never crossed, so beginDrag never ran and no
                // settle is issued.
                if (started != null) {
                    var drag = awaitHorizontalDragOrCancellation(down.id)
                    // The loop ends on lift or when another handler consumes the pointer. Both
                    // cases settle with the measured velocity, unlike the cancel path of the
                    // shared drag modifier.
                    while (drag != null) {
                        velocityTracker.addPosition(drag.uptimeMillis, drag.position)
                        state.dragBy(drag.positionChange().x * sign)
                        drag.consume()
                        drag = awaitHorizontalDragOrCancellation(down.id)
                    }
                    val vx = velocityTracker.calculateVelocity().x * sign
                    // settle suspends, so it runs in the composition scope while awaitEachGesture
                    // goes on to wait for the next down.
                    scope.launch { state.settle(vx, dragGeneration) }
                }
            }
        }
    }

    // Clipping keeps the pane from drawing outside the drawer's bounds while it is translated
    // away.
    Box(modifier = modifier.fillMaxSize().clipToBounds()) {
        // Main content; also hosts the edge-open gesture.
        Box(modifier = Modifier.fillMaxSize().then(edgeDragModifier)) { content() }

        // Scrim — fades in with the drawer's progress; tapping it closes, dragging it moves the drawer.
        if (state.scrimVisible) {
            val interaction = remember { MutableInteractionSource() }
            // Drawn after the content so it takes touches over the content; the pane comes next
            // and sits above it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = scrimColor.alpha * state.progress }
                    .background(scrimColor.copy(alpha = 1f))
                    .then(dragModifier)
                    .clickable(interactionSource = interaction, indication = null) {
                        scope.launch { state.close() }
                    },
            )
        }

        // Drawer pane — anchored to the open edge, translated so it only appears as it's dragged.
        Box(
            modifier = Modifier
                .align(if (rtl) Alignment.CenterEnd else Alignment.CenterStart)
                .fillMaxHeight()
                .onSizeChanged { state.widthPx = it.width.toFloat() }
                // Falls back to a far off-screen offset when the width isn't a finite value.
                .graphicsLayer {
                    // currentOffset is logical (rightward +); sign turns it into a physical shift,
                    // so -300 becomes +300 in RTL.
                    translationX = when {
                        abs(state.widthPx) <= Float.MAX_VALUE -> state.currentOffset * sign
                        else -> if (rtl) 10_000f else -10_000f
                    }
                }
                // While the drawer is closed, clear this subtree's semantics so its buttons
                // aren't reachable by accessibility.
                .then(if (!state.scrimVisible) Modifier.clearAndSetSemantics { } else Modifier)
                .then(dragModifier),
        ) {
            drawerContent()
        }
    }
}
