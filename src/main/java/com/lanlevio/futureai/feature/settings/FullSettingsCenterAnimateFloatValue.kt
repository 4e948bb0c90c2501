package com.lanlevio.futureai.feature.settings

import androidx.compose.animation.core.Transition

import com.lanlevio.futureai.domain.settings.SettingsSection

/**
 * Reads the transition's target state each time it is called.
 */
class FullSettingsCenterAnimateFloatValue(private val transition: Transition<SettingsSection>) : () -> Any? {
    override fun invoke(): Any? = transition.targetState
}
