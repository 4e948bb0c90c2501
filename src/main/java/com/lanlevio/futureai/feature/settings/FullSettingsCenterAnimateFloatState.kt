package com.lanlevio.futureai.feature.settings

import androidx.compose.animation.core.Transition

import com.lanlevio.futureai.domain.settings.SettingsSection

class FullSettingsCenterAnimateFloatState(
    private val transition: Transition<SettingsSection>
) : () -> Transition.Segment<SettingsSection> {
    /**
     * Each call reads the segment that is current at that moment.
     */
    override fun invoke(): Transition.Segment<SettingsSection> = transition.segment
}
