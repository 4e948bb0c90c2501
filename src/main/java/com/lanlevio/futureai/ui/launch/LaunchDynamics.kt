package com.lanlevio.futureai.ui.launch

/** Small colour helpers for the launch scenes. */
internal object LaunchDynamics {
    /** Blends two ARGB colours channel by channel; [t] 0 gives [a], 1 gives [b]. */
    fun mix(a: Int, b: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val from = a ushr shift and 0xff
            val to = b ushr shift and 0xff
            return (from + (to - from) * f + 0.5f).toInt().coerceIn(0, 255)
        }
        return (channel(24) shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
