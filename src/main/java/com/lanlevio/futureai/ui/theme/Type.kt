/*
 * Builds the app's Material 3 type scale from one private helper. Every role shares the default
 * font family, zero letter spacing and included font padding, and differs only in size, line
 * height and weight.
 */
package com.lanlevio.futureai.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.sp

/**
 * Line heights sit 6 to 10 sp above the font size: bodyLarge puts 17 sp text on a 27 sp line,
 * labelSmall 11 sp on 17 sp, and all display and headline roles add 8 sp.
 */
val Typography = Typography(
    displayLarge = type(size = 42, line = 50, weight = FontWeight.Bold),
    displayMedium = type(size = 36, line = 44, weight = FontWeight.Bold),
    displaySmall = type(size = 32, line = 40, weight = FontWeight.Bold),
    headlineLarge = type(size = 30, line = 38, weight = FontWeight.Bold),
    headlineMedium = type(size = 26, line = 34, weight = FontWeight.Bold),
    headlineSmall = type(size = 22, line = 30, weight = FontWeight.Bold),
    titleLarge = type(size = 20, line = 28, weight = FontWeight.Bold),
    titleMedium = type(size = 17, line = 25, weight = FontWeight.Medium),
    titleSmall = type(size = 15, line = 22, weight = FontWeight.Medium),
    bodyLarge = type(size = 17, line = 27),
    bodyMedium = type(size = 15, line = 24),
    bodySmall = type(size = 13, line = 20),
    labelLarge = type(size = 15, line = 22, weight = FontWeight.Medium),
    labelMedium = type(size = 13, line = 20, weight = FontWeight.Medium),
    labelSmall = type(size = 11, line = 17),
)

/**
 * Sizes come in as whole sp values, and roles that pass no weight get SemiBold, which here means
 * the three body roles and labelSmall.
 */
private fun type(
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.SemiBold,
) = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = weight,
    fontSize = size.sp,
    letterSpacing = 0.sp,
    lineHeight = line.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = true),
)
