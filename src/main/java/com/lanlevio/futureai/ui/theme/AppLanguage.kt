package com.lanlevio.futureai.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

import com.lanlevio.futureai.domain.settings.AppLanguage

/** 当前界面语言；GatherLiquidTheme 按设置提供，未提供时为中文。 */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.CHINESE }

/** 按 [LocalAppLanguage] 选择中文 [zh] 或英文 [en] 文案。 */
@Composable
@ReadOnlyComposable
fun appText(zh: String, en: String): String =
    if (LocalAppLanguage.current == AppLanguage.ENGLISH) en else zh
