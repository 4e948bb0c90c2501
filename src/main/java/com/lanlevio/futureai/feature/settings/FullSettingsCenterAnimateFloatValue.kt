package com.lanlevio.futureai.feature.settings

import androidx.compose.animation.core.Transition

import com.lanlevio.futureai.domain.settings.SettingsSection

/**
 * Exposes a call on the transition as a plain function.
 */
class FullSettingsCenterAnimateFloatValue(private val animateValue: Transition<SettingsSection>) : () -> Any? {
    override fun invoke(): Any? = animateValue.h()
}
