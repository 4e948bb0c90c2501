/*
 * Opaque palette as packed ARGB Ints; `.toInt()` keeps each Long literal's bits, and `particles`
 * omits `DEEP_BLUE`.
 */
package com.lanlevio.futureai.ui.launch

/** Colors used by the launch animation. */
internal object LaunchIconColors {
    const val ICE = 0xFF96D5FC.toInt()
    const val BLUE = 0xFF2A5EE5.toInt()
    const val DEEP_BLUE = 0xFF0B2CB5.toInt()
    const val VIOLET = 0xFF6C42F4.toInt()
    const val PINK = 0xFFDE94DE.toInt()

    val particles = intArrayOf(ICE, BLUE, VIOLET, PINK, 0xFFB7C8FF.toInt())
}
