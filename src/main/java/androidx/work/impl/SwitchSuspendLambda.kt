/*
 * Packs thirteen coroutine bodies into one SuspendLambda chosen by kind. invoke calls create to
 * build a fresh instance of the same kind, then starts it through invokeSuspend. receiver carries
 * the body's captured object. In the bodies that suspend, flag marks that the suspending call was
 * already made, so the resumed run takes the other branch. Bodies 0 and 2 run straight through:
 * body 0 enables or disables RescheduleReceiver, and body 2 sets a callback's enabled state and
 * fires its listener. Most of the others make one suspending call, such as cutting selected text
 * to the clipboard, running an animation or collecting a flow. Body 8 instead keeps waiting on
 * frames in a loop.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.work.impl

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.impl.background.systemalarm.RescheduleReceiver
import anim.Animations
import base.BaseCallback
import callbacks.ToggleCallback
import clip.ClipItems
import components.ComponentToggler
import effects.AnimatedOffset
import flows.Collector
import flows.SharedSource
import holders.Holder
import input.InputTask
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import nodes.Subject
import platform.PlatformClipboard
import ranges.FrameLambda
import ranges.RangeUtil
import selection.CollectorLambda
import selection.FlowWatcher
import selection.HandleMode
import textfield.RangeFactory
import textfield.SelectionManager
import textops.ValueText
import tokens.EmitTokens

/**
 * One coroutine lambda class holding several bodies; receiver holds the chosen body's receiver and,
 * for body 8, the scope across suspensions.
 */
class SwitchSuspendLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    // Selects which of the merged coroutine bodies runs.
    @JvmField
    val kind: Byte
    /**
     * Each body casts this to its own type, so it must match kind; body 8 overwrites it with its
     * scope before every wait.
     */
    @JvmField
    var receiver: Any? = null
    // Input flag for some bodies; marks a started body in the others.
    @JvmField
    var flag: Boolean = false

    /**
     * Serves body 2, where flag carries the enabled value to apply rather than a started marker.
     */
    constructor(callback: ToggleCallback, enabled: Boolean, continuation: Continuation<Any?>?) : super(2, continuation) {
        this.kind = 2
        this.receiver = callback
        this.flag = enabled
    }

    /**
     * flag starts false here, which the resumable bodies read as not yet started.
     */
    constructor(receiver: Any?, continuation: Continuation<Any?>?, label: Byte) : super(2, continuation) {
        // label goes straight into kind; invokeSuspend sends any value outside 0 to 11 to its
        // FlowWatcher body.
        this.kind = label
        this.receiver = receiver
    }

    /**
     * Always body 8; receiver stays null until create stores the scope.
     */
    constructor(arity: Int, continuation: Continuation<Any?>?) : super(arity, continuation) {
        this.kind = 8
    }

    /**
     * Each call builds a fresh instance from the captured receiver, so flag starts over for every
     * run. Body 0 takes its flag from value and body 8 its scope; the others ignore value. Any
     * label of 12 or more falls to the FlowWatcher body.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (kind.toInt()) {
            0 -> {
                // Body 0 needs a Boolean value, so a null or non-Boolean value fails this cast.
                val lambda = SwitchSuspendLambda(receiver as Context, continuation, 0)
                lambda.flag = value as Boolean
                lambda
            }
            1 -> SwitchSuspendLambda(receiver as o0_2, continuation, 1)
            // Body 2 copies this instance's flag, so the enabled value is fixed when the first
            // instance is built rather than passed on each call.
            2 -> SwitchSuspendLambda(receiver as ToggleCallback, flag, continuation)
            3 -> SwitchSuspendLambda(receiver as SelectionManager, continuation, 3)
            4 -> SwitchSuspendLambda(receiver as Function1<*, *>, continuation, 4)
            5 -> SwitchSuspendLambda(receiver as androidx.compose.animation.core.s_2, continuation, 5)
            6 -> SwitchSuspendLambda(receiver as CoroutineWorker, continuation, 6)
            7 -> SwitchSuspendLambda(receiver as Subject, continuation, 7)
            8 -> {
                // Body 8 does not read this instance's receiver and starts from the value passed
                // in.
                val lambda = SwitchSuspendLambda(2, continuation)
                lambda.receiver = value
                lambda
            }
            9 -> SwitchSuspendLambda(receiver as Collector, continuation, 9)
            10 -> SwitchSuspendLambda(receiver as AnimatedOffset, continuation, 10)
            11 -> SwitchSuspendLambda(receiver as InputTask, continuation, 11)
            else -> SwitchSuspendLambda(receiver as FlowWatcher, continuation, 12)
        } as Continuation<Unit>
    }

    /**
     * Each call starts a new instance and returns either the body's result or COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val flag = p1 as Boolean
                return (create(flag, p2 as Continuation<*>) as SwitchSuspendLambda).invokeSuspend(Result.success(Unit))
            }
            6 -> {
                val lambda = create(p1 as kotlinx.coroutines.g_2, p2 as Continuation<*>) as SwitchSuspendLambda
                lambda.invokeSuspend(Result.success(Unit))
                return Unit
            }
            else -> {
                // p1 is cast even for bodies that never read it, so a value of another type fails
                // here.
                return (create(p1 as kotlinx.coroutines.g_2, p2 as Continuation<*>) as SwitchSuspendLambda).invokeSuspend(Result.success(Unit))
            }
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind.toInt()) {
            0 -> {
                // The starting call always passes Result.success(Unit), so in bodies that suspend
                // this check only fires when a resume delivers an exception.
                result.throwOnFailure()
                val ctx = receiver as Context
                // The RescheduleReceiver component is switched on or off to match flag.
                RescheduleReceiver::class.java.let { ComponentToggler.setEnabled(ctx, it, flag) }
                return Unit
            }
            // Unlike most bodies, body 1 returns what job.c produces, either directly or through
            // the resumed value, rather than Unit.
            1 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                var outcome: Any?
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                        outcome = result.value
                    } else {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    result.throwOnFailure()
                    // flag is set before the call so that, if it suspends, the resumed run only
                    // rethrows a failure and returns the delivered value.
                    val job = receiver as o0_2
                    flag = true
                    outcome = job.c(this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            2 -> {
                // Body 2 never suspends: it writes flag into enabled and then calls
                // onEnabledChanged if one is set.
                result.throwOnFailure()
                val callback: BaseCallback = receiver as ToggleCallback
                callback.enabled = flag
                val listener = callback.onEnabledChanged
                if (listener != null) {
                    listener.invoke()
                }
                return Unit
            }
            3 -> {
                // Body 3 edits only when the selection is not collapsed, the manager can edit, and
                // the transformation is not an androidx.compose.ui.text.input.e.
                val manager = receiver as SelectionManager
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    var selected: androidx.compose.ui.text.b_2? = null
                    // Removes the selected text from the value and hands it to the clipboard.
                    if (!RangeUtil.isCollapsed(manager.value().selection) && manager.canEdit() && manager.transformation !is androidx.compose.ui.text.input.e) {
                        selected = ValueText.selectedText(manager.value())
                        // Both calls receive the full text length as their limit, and their
                        // results are joined through the builder.
                        val before = ValueText.textBefore(manager.value(), manager.value().annotatedString.i_3.length)
                        val after = ValueText.textAfter(manager.value(), manager.value().annotatedString.i_3.length)
                        val builder = androidx.compose.ui.text.b_2.a_2(before)
                        builder.b(after)
                        val joined = builder.h()
                        val start = RangeUtil.min(manager.value().selection)
                        val value = SelectionManager.createValue(joined, RangeFactory.range(start, start))
                        // The new value goes out through onValueChange instead of being stored
                        // directly. After that, handle mode is set to None and state.dirty is set.
                        manager.onValueChange.invoke(value)
                        manager.setHandleMode(HandleMode.None)
                        manager.state.dirty = true
                    }
                    // Nothing reaches the clipboard when no text was removed, which covers a
                    // collapsed selection or a field that cannot be edited.
                    if (selected == null) {
                        return Unit
                    }
                    val clipboard = manager.clipboard
                    // With no clipboard, the text is still removed and the cut text is dropped.
                    // flag is set only when setClipItem is about to run, so a resume lands in the
                    // finished branch.
                    if (clipboard != null) {
                        val item = ClipItems.of(selected)
                        flag = true
                        if ((clipboard as PlatformClipboard).setClipItem(item) === suspended) {
                            return suspended
                        }
                    }
                }
                return Unit
            }
            4 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    // Pattern shared by bodies 4, 5, 7 and 9 to 12: the first run sets flag and calls
                    // the suspending function; if that suspends, the resumed run only checks the
                    // result for failure and returns Unit.
                    result.throwOnFailure()
                    val block = receiver as Function1<Any?, Any?>
                    flag = true
                    // Any result other than COROUTINE_SUSPENDED is discarded, and the body returns
                    // Unit.
                    if (block.invoke(this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            5 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 5 runs animation.l(this) in the same one-shot pattern.
                    val animation = receiver as androidx.compose.animation.core.s_2
                    flag = true
                    if (animation.l(this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            6 -> {
                val resumed = flag
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                        return result.value
                    }
                    kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                } else {
                    result.throwOnFailure()
                    flag = true
                    kotlin.collections.p0_2.k("Not implemented")
                }
                return null
            }
            7 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 7 calls z_2.i with the subject and a null second argument.
                    val subject = receiver as Subject
                    flag = true
                    if (z_2.i(subject, null, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            8 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                val scope: kotlinx.coroutines.g_2
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume the scope is read back from receiver, where the loop stored it before
                    // suspending.
                    scope = receiver as kotlinx.coroutines.g_2
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    scope = receiver as kotlinx.coroutines.g_2
                }
                var outcome: Any?
                // Keeps waiting for frames while the scope is active.
                while (true) {
                    // t_2.c is checked on scope.f() before every frame, and the body ends with
                    // Unit once it returns false. A frame wait that completes without suspending
                    // goes straight back to this check.
                    if (!kotlinx.coroutines.t_2.c(scope.f())) {
                        outcome = Unit
                        break
                    }
                    // A new FrameLambda is created for every wait.
                    val frame = FrameLambda(28)
                    // receiver and flag are written before each wait so the next resume re-enters this
                    // loop with the same scope.
                    receiver = scope
                    flag = true
                    if (androidx.compose.runtime.u_2.b(frame, this) === suspended) {
                        outcome = suspended
                        break
                    }
                }
                return outcome
            }
            9 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val collector = receiver as Collector
                    flag = true
                    val emitted = collector.emit(EmitTokens.DEFAULT, this)
                    // Anything but COROUTINE_SUSPENDED is folded into Unit, so only suspension is
                    // told apart from completion. Bodies 11 and 12 fold their results the same
                    // way.
                    if ((if (emitted !== COROUTINE_SUSPENDED) Unit else emitted) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            10 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 10 animates the AnimatedOffset's offset to 0.0f with a spec that f_2.c
                    // builds from the constants given here.
                    val animatable = (receiver as AnimatedOffset).offset
                    val target = 0.0f
                    val spec = androidx.compose.animation.core.f_2.c(0.0f, 400.0f, 0.5f, 1, null)
                    flag = true
                    if (Animations.animateTo(animatable, target, spec, true, null, this, 8) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            11 -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val task = receiver as InputTask
                    flag = true
                    // Body 11 wraps the task in androidx.lifecycle.s_2 and passes it to
                    // kotlinx.coroutines.h_2.c.
                    val launched = kotlinx.coroutines.h_2.c(androidx.lifecycle.s_2(task, null, 1), this)
                    if ((if (launched !== COROUTINE_SUSPENDED) Unit else launched) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            else -> {
                val suspended = COROUTINE_SUSPENDED
                val resumed = flag
                if (resumed) {
                    if (!resumed) {
                        kotlin.collections.p0_2.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val watcher = receiver as FlowWatcher
                    flag = true
                    // Body 12 also catches every label not listed above. Each run creates its own
                    // Holder and shares it with the CollectorLambda that receives the collected
                    // values.
                    val holder = Holder()
                    val source = watcher.source.flow()
                    val collector = CollectorLambda(holder, watcher)
                    val collected = SharedSource.collect(source, collector, this)
                    if ((if (collected !== COROUTINE_SUSPENDED) Unit else collected) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
        }
    }

}
