package com.lanlevio.futureai

import androidx.activity.a_2
import androidx.compose.animation.core.s_2
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.o0_2

import com.lanlevio.futureai.ui.liquid.PageOriginTracker

import kotlinx.coroutines.flow.FlowCollector

internal class PredictiveBackProgressCollector(
    private val reducedMotion: Boolean,
    private val pageOriginTracker: PageOriginTracker,
    private val pageMotionState: s_2<String>,
    private val returnTo: String,
    private val predictiveBackActive: MutableState<Boolean>,
    private val predictiveBackOrigin: MutableState<o0_2?>,
) : FlowCollector<a_2> {
    override suspend fun emit(value: a_2) {
        // With reduced motion, progress events are dropped, so the active flag and origin are
        // never set here.
        if (reducedMotion) return
        predictiveBackActive.value = true
        predictiveBackOrigin.value =
            pageOriginTracker.previewBack(
                Offset(
                    value.b(),
                    value.c(),
                ),
            )
        // Progress is clamped before use: 1.2 becomes 1f and -0.1 becomes 0f.
        pageMotionState.m(value.a().coerceIn(0f, 1f), returnTo)
    }
}
