/*
 * Aliases the domain theme and provides static composition-local defaults: the monochrome black
 * spec and prefs built with 0.18.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.runtime.staticCompositionLocalOf

import com.lanlevio.futureai.domain.settings.VisualTheme

typealias LiquidVisualTheme = VisualTheme

val LocalLiquidSpec = staticCompositionLocalOf { MonochromeBlackSpec }
val LocalGlassPrefs = staticCompositionLocalOf { GlassRenderPrefs(0.18f) }
