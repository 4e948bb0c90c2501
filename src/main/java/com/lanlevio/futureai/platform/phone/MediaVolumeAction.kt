package com.lanlevio.futureai.platform.phone

import android.content.Context
import android.media.AudioManager
import com.lanlevio.futureai.domain.task.PhoneActionResult
import kotlin.math.roundToInt

internal fun AndroidPhoneActionGateway.mediaVolumeAction(percent: Int): PhoneActionResult {
        require(percent in 0..100) { "媒体音量必须为 0–100%" }
        val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A floor of 1 keeps the division below from dividing by zero.
        val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // Percent maps to the nearest step, e.g. 50% of 15 steps is 7.5, which rounds to 8. Flags
        // 0 shows no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (percent * maximum / 100f).roundToInt().coerceIn(0, maximum), 0)
        // The level is read back from the system, not taken from the request.
        val actual = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val actualPercent = ((actual * 100f) / maximum).roundToInt().coerceIn(0, 100)
        return PhoneActionResult("媒体音量已调整至约 $actualPercent%", "系统音量级数 $actual/$maximum")
    }
