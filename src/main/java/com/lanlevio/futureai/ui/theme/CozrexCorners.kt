/*
 * Each shape is created once and reused; radii rise from 10dp for Small to 28dp for Sheet, and
 * Capsule uses 100dp.
 */
package com.lanlevio.futureai.ui.theme

import androidx.compose.ui.unit.dp

/** 全应用统一使用的连续曲线圆角。 */
object CozrexCorners {
    val Small = ContinuousCornerShape(10.dp)

    val Control = ContinuousCornerShape(16.dp)
    val Card = ContinuousCornerShape(20.dp)
    val Floating = ContinuousCornerShape(24.dp)

    val Sheet = ContinuousCornerShape(28.dp)

    val Capsule = ContinuousCornerShape(100.dp)
}
