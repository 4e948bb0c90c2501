/*
 * Defines fixed label content for the settings screen: each label is a composable lambda that
 * shows one Text built from appText with a Chinese and an English string.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

/**
 * Being object vals, each lambda is created once and reused; the two RowScope lambdas fit
 * receiver-typed slots like TextButton content, while automaticModelText takes no receiver.
 */
object FullSettingsCenterSingletons {

    /**
     * 取消按钮（TextButton）的文字内容。
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = appText("取消", "Cancel"))
    }

    /**
     * “重置应用偏好”按钮（TextButton）的文字内容，使用弱化色和 12sp 字号。
     */
    internal val resetPreferencesButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = appText("重置应用偏好", "Reset app preferences"),
            color = FuturePalette.muted,
            fontSize = 12.sp,
        )
    }

    /**
     * “自动选模”选项的文字，字号 14sp。
     */
    internal val automaticModelText: @Composable () -> Unit = {
        Text(text = appText("自动选模", "Automatic"), fontSize = 14.sp)
    }
}
