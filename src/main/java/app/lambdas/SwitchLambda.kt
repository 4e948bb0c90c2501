package app.lambdas

import android.content.Context
import android.view.View

import androidx.compose.ui.graphics.j0_2

import draw.DrawLambda

import platform.ClipboardHandle
import platform.DisposeLambda

import collection.ItemSet
import collection.KeyedMap

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

import selection.Helpers
import selection.MenuItemAction
import selection.SelectableInfo
import selection.Selection
import selection.SelectionLambda
import selection.SelectionManager
import selection.SelectionRanges
import selection.TextSelectable

import animation.AnimationProgress
import animation.InfiniteAnimation
import animation.TransitionAnimation
import animation.TransitionLaunchLambda

import holder.ValueHolder

import gestures.DeltaAccumulator
import gestures.GestureObserver
import gestures.ScrollAxis
import gestures.ScrollController
import gestures.ScrollDelta
import gestures.ScrollHandler

import textinput.AppendCompositionCommand
import textinput.CompletePartialCompositionCommand
import textinput.EditCommand
import textinput.TextFieldValue

import effects.EffectLambda
import effects.LaunchLambda

import menu.MenuBuilder
import menuitem.MenuItem
import menuitem.MenuKeys

import callback.PairCallback

import scheduler.HandlerScheduler
import task.ScheduledTask

import observer.ObserverRegistry

import recompose.CompositionHandle
import recompose.CompositionScheduler
import recompose.CompositionState
import recompose.SchedulerState

import modifier.AbsoluteOffsetNode
import modifier.OffsetLambdaNode
import modifier.OffsetNode
import modifier.ViewTracker

import jobs.JobEntry
import jobs.JobTracker

// Single-argument function whose body is chosen by [kind].
class SwitchLambda(
    val first: Any?,
    val second: Any?,
    val kind: Byte,
) : Function1<Any?, Any?> {

    // The leading argument is not kept.
    constructor(unused: Any?, first: Any?, second: Any?, kind: Byte) : this(first, second, kind)

    /**
     * Dispatches on kind, so first and second must have the types the chosen branch casts them to,
     * and p1 the type that branch reads; a mismatch throws ClassCastException at the cast. Kinds 0
     * to 28 each have a branch, and every other byte value, negative ones included, falls to the
     * else branch.
     */
    override fun invoke(p1: Any?): Any? = when (kind.toInt()) {
        // Inserts p1 into the text field and returns whether it did: false when the field is
        // read-only or disabled, true otherwise, with the change delivered through onValueChange
        // in both paths.
        0 -> {
            val layoutState = (first as TextFieldNode)
            val appendChar = (p1 as androidx.compose.ui.text.b_2)
            if (layoutState.readOnly || !layoutState.enabled) false else {
                val composeIME = layoutState.state.inputSession
                // With a live input session the edit goes through the field's processor, so the
                // session and the field agree on the new value; without one the text is edited
                // directly below.
                if (composeIME != null) {
                    // The processor applies the list in order, so the partial composition is
                    // completed before the append command runs.
                    val commands = listOf<EditCommand>(
                        CompletePartialCompositionCommand(),
                        AppendCompositionCommand(appendChar, 1),
                    )
                    val fieldState = layoutState.state
                    val processor = fieldState.processor
                    val onValueChange = fieldState.onValueChange
                    val newValue = processor.applyCommands(commands)
                    // The session receives the new value before onValueChange is called.
                    composeIME.updateState(null, newValue)
                    onValueChange.invoke(newValue)
                } else {
                    val value = layoutState.value
                    val text = value.annotatedString.i_3
                    // selection packs two offsets in one Long: the start in the high 32 bits and
                    // the end in the low 32 bits.
                    val selection = value.selection
                    // Replaces the selected range with the inserted text; for text "hello" with
                    // start 1 and end 3, inserting "XY" gives "hXYlo".
                    val currentText = text
                        .replaceRange(
                            (selection shr 32).toInt(),
                            (selection and 4294967295L).toInt(),
                            appendChar,
                        )
                        .toString()
                    // The cursor collapses just past the inserted text, with both range ends set
                    // to the same offset: in the example above, start 1 plus length 2 gives offset
                    // 3.
                    val cursorPosition = (layoutState.value.selection shr 32).toInt() + appendChar.i_3.length
                    layoutState.state.onValueChange.invoke(
                        TextFieldValue(
                            currentText,
                            Helpers.textRange(cursorPosition, cursorPosition),
                            4,
                        ),
                    )
                }
                true
            }
        }
        // Tracks the span covered by all matches passed in. firstIndex keeps the start of the
        // first match, with -1 as the not-yet-set marker, so it must hold -1 before the first
        // call. lastIndex is overwritten with the exclusive end of each match. For "a1b22" matched
        // by \d+, the calls see ranges 1..1 and 3..4, leaving 1 and 5. An empty string is returned
        // for each match.
        1 -> {
            val firstIndex = (first as Ref.IntRef)
            val lastIndex = (second as Ref.IntRef)
            val group = (p1 as MatchResult)
            if (firstIndex.element == -1) firstIndex.element = group.range.first
            lastIndex.element = group.range.last + 1
            ""
        }
        // Adds a range for this selectable that starts at offset 0 and ends at the length of the
        // text reached through its layout result, so the whole text is covered.
        2 -> {
            val map = (first as KeyedMap)
            val selection = (second as Selection)
            val info = (p1 as SelectableInfo)
            SelectionRanges.appendRange(
                map,
                selection,
                info,
                0,
                info.layoutResult.a.a.i_3.length,
            )
            Unit
        }
        // Starts LaunchLambda with the clipboard and the text in a coroutine of scope.
        // UNDISPATCHED runs it on the calling thread until its first suspension, and the branch
        // returns without waiting for it to finish.
        3 -> {
            val scope = (first as CoroutineScope)
            val clipboard = (second as ClipboardHandle)
            val text = (p1 as androidx.compose.ui.text.b_2)
            scope.launch(
                start = CoroutineStart.UNDISPATCHED,
                block = LaunchLambda(clipboard, text, null, 6) as suspend CoroutineScope.() -> Unit,
            )
            Unit
        }
        // Stores the new selection and refreshes handles only for a non-null selection. It then
        // passes the same value, null included, to block, so block runs after the stored state has
        // changed.
        4 -> {
            val manager = (first as SelectionManager)
            val block = (second as Function1<Any?, Any?>)
            val selection = (p1 as Selection?)
            manager.selectionState.value = selection
            if (selection != null) {
                manager.updateHandles()
            }
            block.invoke(selection)
            Unit
        }
        // Fills the menu with a copy item and a select-all item between two separators. Each item
        // is added only when its condition holds, but the separators are added even when neither
        // item is.
        5 -> {
            val manager = (first as SelectionManager)
            val context = (second as Context)
            val menu = (p1 as MenuBuilder)
            menu.addSeparator()
            val items = menu.items
            // Copy is offered only for a non-empty selection.
            val hasSelection = manager.isNonEmptySelection()
            val copyAction = SelectionLambda(manager, 5)
            val resources = context.resources
            val copyItem = MenuItemAction(copyAction, null, 0)
            if (hasSelection) {
                val copyKey = MenuKeys.copy
                val label = resources.getString(android.R.string.copy)
                items.add(MenuItem(copyKey, label, android.R.attr.actionModeCopyDrawable, copyItem))
            }
            val registrar = manager.registrar
            // Selectables are walked in the order sort returns for the container coordinates, and
            // the scan stops at the first one that is not fully selected.
            val selectables = registrar.sort(manager.requireContainerCoordinates())
            // Select all is offered only while some non-empty selectable is not fully selected.
            var allSelected = true
            if (!selectables.isEmpty()) {
                val count = selectables.size
                for (index in 0 until count) {
                    val selectable = selectables.get(index) as TextSelectable
                    val text = selectable.getText()
                    // Selectables with empty text are skipped, so if every selectable is empty,
                    // allSelected stays true and no select-all item is added.
                    if (text.i_3.length != 0) {
                        // A selectable counts as fully selected when the distance between its
                        // start and end offsets equals its text length, in either direction. Text
                        // of length 5 selected from 5 to 0 gives 5 and passes, while a selectable
                        // with no subselection entry fails.
                        val selection = registrar.subselections().get(selectable.selectableId) as Selection?
                        if (selection == null ||
                            Math.abs(selection.start.offset - selection.end.offset) != text.i_3.length
                        ) {
                            allSelected = false
                            break
                        }
                    }
                }
            }
            val afterSelectAll = SelectionLambda(manager, 6)
            val selectAllAction = SelectionLambda(manager, 7)
            val selectAllResources = context.resources
            val selectAllItem = MenuItemAction(selectAllAction, afterSelectAll, 0)
            if (!allSelected) {
                val selectAllKey = MenuKeys.selectAll
                val label = selectAllResources.getString(android.R.string.selectAll)
                items.add(MenuItem(selectAllKey, label, android.R.attr.actionModeSelectAllDrawable, selectAllItem))
            }
            menu.addSeparator()
            Unit
        }
        // Unlike the Unit-returning branches, this one returns a DisposeLambda built from the same
        // group and animation.
        6 -> {
            val group = (first as androidx.compose.animation.core.o_2)
            val animation = (second as InfiniteAnimation)
            group.a.b(animation)
            group.b.value = true
            DisposeLambda(group, animation, 2)
        }
        // Passes the current value and the velocity to the PairCallback in one call, with the
        // velocity first run through the function that convertToValue supplies.
        7 -> {
            val lambdaFunc1 = (first as PairCallback)
            val convertToValue = (second as androidx.compose.animation.core.c0_2)
            val stateForSpec = (p1 as AnimationProgress)
            lambdaFunc1.invoke(stateForSpec.valueState.value, convertToValue.b().invoke(stateForSpec.velocity))
            Unit
        }
        // Starts TransitionLaunchLambda undispatched in scope and returns EffectLambda(1) without
        // waiting for the coroutine.
        8 -> {
            val scope = (first as CoroutineScope)
            val transition = (second as androidx.compose.animation.core.x_2)
            scope.launch(
                start = CoroutineStart.UNDISPATCHED,
                block = TransitionLaunchLambda(transition, null) as suspend CoroutineScope.() -> Unit,
            )
            EffectLambda(1)
        }
        // Passes target to add on transition.j and returns a DisposeLambda over the pair.
        9 -> {
            val transition = (first as androidx.compose.animation.core.x_2)
            val target = (second as androidx.compose.animation.core.x_2)
            transition.j.add(target)
            DisposeLambda(transition, target, 3)
        }
        // Unlike kinds 9 and 11, nothing is added here; only the DisposeLambda is built.
        10 -> {
            val transition = (first as androidx.compose.animation.core.x_2)
            val target = (second as androidx.compose.animation.core.w_2)
            DisposeLambda(transition, target, 4)
        }
        // Passes target to add on transition.i and returns a DisposeLambda over the pair.
        11 -> {
            val transition = (first as androidx.compose.animation.core.x_2)
            val target = (second as TransitionAnimation)
            transition.i.add(target)
            DisposeLambda(transition, target, 5)
        }
        12 -> {
            val inter = (first as androidx.compose.foundation.interaction.f_2)
            val need = (second as androidx.compose.foundation.interaction.g_2.a_2)
            inter.b(need)
            Unit
        }
        // Kinds 13 and 14 make the same calls on the draw scope. They differ only in the second
        // argument of the draw call, which here is paint itself.
        13 -> {
            val paint = (first as androidx.compose.ui.graphics.b0_2)
            val body = (second as androidx.compose.ui.graphics.l_2)
            val ptr = (p1 as androidx.compose.ui.graphics.drawscope.a_2)
            ptr.e1()
            androidx.compose.ui.graphics.drawscope.c_2.l1(ptr, paint, body, 0f, null, null, 0, 60, null)
            Unit
        }
        14 -> {
            val outlineCache = (first as androidx.compose.ui.graphics.y_2.a_2)
            val body = (second as androidx.compose.ui.graphics.l_2)
            val ptr = (p1 as androidx.compose.ui.graphics.drawscope.a_2)
            ptr.e1()
            // In kind 14 that argument is whatever outlineCache.b() returns, fetched on every
            // invocation rather than captured when the lambda is built.
            androidx.compose.ui.graphics.drawscope.c_2.l1(ptr, (outlineCache.b()), body, 0f, null, null, 0, 60, null)
            Unit
        }
        15 -> {
            val inter = (first as androidx.compose.foundation.interaction.f_2)
            val take = (second as androidx.compose.foundation.interaction.c_2)
            inter.b(take)
            Unit
        }
        // Scales the size in p1 by the number in scale, and writes the result to target only when
        // a component differs.
        16 -> {
            val scale = (first as androidx.compose.runtime.l0_2)
            val target = (second as androidx.compose.runtime.x_2)
            val value = (p1 as androidx.compose.ui.geometry.g_2)
            val size = (scale.value as Number).toFloat()
            // A size packs two Float bit patterns into one Long, the width in the high 32 bits and
            // the height in the low 32. Each half is read with Float.fromBits and multiplied by
            // size.
            val width = Float.fromBits((value.a shr 32).toInt()) * size
            val height = Float.fromBits((value.a and 4294967295L).toInt()) * size
            if (Float.fromBits(((target.value as androidx.compose.ui.geometry.g_2).a shr 32).toInt()) != width ||
                Float.fromBits(((target.value as androidx.compose.ui.geometry.g_2).a and 4294967295L).toInt()) != height
            ) {
                // For 10f by 20f at scale 1.5, the result is 15f by 30f, repacked as the raw bits
                // of 15f shifted left 32 OR the raw bits of 30f.
                val packed = androidx.compose.ui.geometry.g_2.a(
                    (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 4294967295L),
                )
                target.value = androidx.compose.ui.geometry.g_2(packed)
            }
            Unit
        }
        // Draws outline into the draw scope using the value held by holder's reference, which is
        // read on each draw.
        17 -> {
            val outline = (first as androidx.compose.ui.graphics.y_2)
            val holder = (second as ValueHolder)
            val drawScope = (p1 as androidx.compose.ui.graphics.drawscope.c_2)
            androidx.compose.ui.graphics.z_2.a(
                drawScope,
                outline,
                (holder.reference.get() as androidx.compose.ui.graphics.o_2).l(),
            )
            Unit
        }
        // Builds the outline once from the shape, then hands ctx a DrawLambda wrapping a kind-17
        // SwitchLambda that captures that outline and state. Every draw it makes reuses this
        // outline, and the branch returns whatever ctx.d returns.
        18 -> {
            val shape = (first as j0_2)
            val state = (second as ValueHolder)
            val ctx = (p1 as androidx.compose.ui.draw.a_2)
            val outline = shape.createOutline(
                ctx.a(),
                ctx.layoutDirection,
                ctx,
            )
            val drawOutline = SwitchLambda(outline, state, 17)
            ctx.d(
                DrawLambda(drawOutline, 11),
            )
        }
        // Handler.removeCallbacks drops posts of this task that have not run yet; a run already in
        // progress is not stopped.
        19 -> {
            val scheduler = (first as HandlerScheduler)
            val task = (second as ScheduledTask)
            scheduler.handler.removeCallbacks(task)
            Unit
        }
        // Removes observer from the ObserverRegistry held by launcher; the cast throws if that
        // field holds another type.
        20 -> {
            val launcher = (first as androidx.lifecycle.j0_2)
            val observer = (second as GestureObserver)
            (launcher.b as ObserverRegistry).removeObserver(observer)
            Unit
        }
        // Turns a ScrollDelta into a scroll. The sign is -1 for a reversed step and 1 otherwise.
        // The offset is packed with a flag picked by whether the controller's axis is horizontal,
        // and the two are combined with b_2.j.
        21 -> {
            val handler = (first as ScrollHandler)
            val controller = (second as ScrollController)
            val step = (p1 as ScrollDelta)
            val need = if (step.reverse) -1f else 1f
            val offset = step.offset
            val get = when (controller.axis == ScrollAxis.Horizontal) {
                true -> androidx.compose.ui.geometry.b_2.c(offset, 0f, 1)
                else -> androidx.compose.ui.geometry.b_2.c(offset, 0f, 2)
            }
            val call2 = androidx.compose.ui.geometry.b_2.j(get, need)
            val logic = handler.scrollingLogic
            // source is set before branching, and the overscroll path passes it on.
            logic.source = 1
            val overscroll = logic.overscroll
            // Overscroll handles the delta only when it exists and the scrollable can move in at
            // least one direction; otherwise the delta goes straight to dispatchScroll.
            if (overscroll != null && (logic.scrollable.canScrollForward() || logic.scrollable.canScrollBackward())) {
                overscroll.d(call2, logic.source, logic.scrollCallback)
            } else {
                logic.dispatchScroll(logic.scrollScope, call2, 1)
            }
            Unit
        }
        // Takes the pending delta and zeroes it before calling target, so a delta added during
        // that call stays for the next round instead of being erased. With 12f pending, target
        // gets 12f and 0f is left.
        22 -> {
            val accumulator = (first as DeltaAccumulator)
            val target = (second as Function1<Any?, Any?>)
            val pending = accumulator.pendingDelta
            accumulator.pendingDelta = 0f
            target.invoke(pending)
            Unit
        }
        // Sets the scheduler's close cause and moves it to ShutDown inside stateLock, so both
        // change together for other code that takes that lock.
        23 -> {
            val scheduler = (first as CompositionScheduler)
            val prev = (second as Throwable?)
            val new = (p1 as Throwable?)
            synchronized(scheduler.stateLock) {
                var error: Throwable? = null
                // With no prev, closeCause becomes null whatever new holds.
                if (prev != null) {
                    if (new != null) {
                        // A new cause that is not a CancellationException is attached to prev as
                        // suppressed, while a CancellationException is dropped. For prev an
                        // IllegalStateException and new a CancellationException, closeCause is
                        // prev with nothing suppressed.
                        if (new !is CancellationException) {
                            error = new
                        }
                        if (error != null) {
                            Helpers.addSuppressed(prev, error)
                        }
                    }
                    // Whenever prev exists, it is the close cause.
                    error = prev
                }
                scheduler.closeCause = error
                scheduler.state.value = SchedulerState.ShutDown
            }
            Unit
        }
        // Records p1 as read by the composition, then adds it to readSet when one is given; a null
        // readSet skips only the second step.
        24 -> {
            val composition = (first as CompositionHandle)
            val readSet = (second as ItemSet?)
            (composition as CompositionState).recordRead(p1)
            readSet?.add(p1)
            Unit
        }
        // Kinds 25 and 27 share this body for different node types. rtlAware picks between the two
        // placement calls, and both receive offsetX and offsetY converted through effects.l0.
        25 -> {
            val scope = (first as OffsetNode)
            val target = (second as androidx.compose.ui.layout.j0_2)
            val effects = (p1 as androidx.compose.ui.layout.j0_2.a_2)
            when (scope.rtlAware) {
                true -> androidx.compose.ui.layout.j0_2.a_2.E(
                    effects,
                    target,
                    effects.l0(scope.offsetX),
                    effects.l0(scope.offsetY),
                )
                else -> androidx.compose.ui.layout.j0_2.a_2.A(
                    effects,
                    (target),
                    effects.l0(scope.offsetX),
                    effects.l0(scope.offsetY),
                    0f,
                    4,
                    null,
                )
            }
            Unit
        }
        // The offset lambda is invoked with the placement scope on every placement, so its value
        // is read at placement time rather than stored on the node. Its packed result is split
        // with h_2.e and h_2.f.
        26 -> {
            val transition = (first as OffsetLambdaNode)
            val clip = (second as androidx.compose.ui.layout.j0_2)
            val ctx = (p1 as androidx.compose.ui.layout.j0_2.a_2)
            val size = (transition.offset.invoke(ctx) as androidx.compose.ui.unit.h_2).j()
            // rtlAware chooses between the two placement calls.
            when (transition.rtlAware) {
                true -> androidx.compose.ui.layout.j0_2.a_2.I(
                    ctx,
                    (clip),
                    androidx.compose.ui.unit.h_2.e(size),
                    androidx.compose.ui.unit.h_2.f(size),
                )
                else -> androidx.compose.ui.layout.j0_2.a_2.M(
                    ctx,
                    clip,
                    androidx.compose.ui.unit.h_2.e(size),
                    androidx.compose.ui.unit.h_2.f(size),
                    null,
                    12,
                )
            }
            Unit
        }
        // Same body as kind 25, for AbsoluteOffsetNode.
        27 -> {
            val scope = (first as AbsoluteOffsetNode)
            val target = (second as androidx.compose.ui.layout.j0_2)
            val effects = (p1 as androidx.compose.ui.layout.j0_2.a_2)
            when (scope.rtlAware) {
                true -> androidx.compose.ui.layout.j0_2.a_2.E(
                    effects,
                    target,
                    effects.l0(scope.offsetX),
                    effects.l0(scope.offsetY),
                )
                else -> androidx.compose.ui.layout.j0_2.a_2.A(
                    effects,
                    (target),
                    effects.l0(scope.offsetX),
                    effects.l0(scope.offsetY),
                    0f,
                    4,
                    null,
                )
            }
            Unit
        }
        // Starts tracking view and returns a DisposeLambda over the tracker and the view.
        28 -> {
            val receiver = (first as ViewTracker)
            val view = (second as View)
            receiver.track(view)
            DisposeLambda(receiver, view, 6)
        }
        else -> {
            // Reached for every kind outside 0 to 28; releases the entry's key from the tracker.
            val tracker = (first as JobTracker)
            val entry = (second as JobEntry)
            tracker.release(entry.key)
            Unit
        }
    }
}
