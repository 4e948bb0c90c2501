/*
 * Drives a predictive back preview. Each back event moves the preview origin to the touch point
 * and seeks the category transition toward returnTo by the gesture's progress. When
 * transitionMillis is zero, every event is ignored, and the transition and flags stay untouched.
 */
package com.lanlevio.futureai.feature.settings

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin

import com.lanlevio.futureai.domain.settings.SettingsSection
import com.lanlevio.futureai.ui.liquid.PageOriginTracker

import kotlinx.coroutines.flow.FlowCollector

internal class FullSettingsCenterBackProgressCollector(
    private val transitionMillis: Int,
    private val categoryOriginTracker: PageOriginTracker,
    private val categoryMotionState: SeekableTransitionState<SettingsSection>,
    private val returnTo: SettingsSection,
    private val categoryBackActive: MutableState<Boolean>,
    private val categoryBackOrigin: MutableState<TransformOrigin>
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        if (transitionMillis > 0) {
            categoryBackActive.value = true
            categoryBackOrigin.value = categoryOriginTracker.previewBack(Offset(value.touchX, value.touchY))
            // Progress is clamped before seeking, so an out-of-range 1.2 seeks to fraction 1,
            // fully at returnTo.
            categoryMotionState.seekTo(value.progress.coerceIn(0f, 1f), returnTo)
        }
    }
}
