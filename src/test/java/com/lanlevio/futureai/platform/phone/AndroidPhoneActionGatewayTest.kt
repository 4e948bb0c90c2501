/*
 * Calls AndroidPhoneActionGateway against Robolectric's Android services. One test checks the
 * alarm intent it starts, one sets and reads back the media volume, and one runs the clipboard
 * copy through PhoneControlTaskTool. The gateway getter builds a new instance on every access, so
 * no state is carried between calls except what the system services hold.
 */
package com.lanlevio.futureai.platform.phone

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.AlarmClock
import com.lanlevio.futureai.domain.task.PhoneControlTaskTool
import com.lanlevio.futureai.domain.task.ToolExecutionContext
import com.lanlevio.futureai.domain.task.ToolProgressUpdate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidPhoneActionGatewayTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val gateway get() = AndroidPhoneActionGateway(app)

    @Test
    fun alarmRequestStartsTheClockConfirmation() = runBlocking {
        val result = gateway.requestAlarm(7, 5, "起床")
        // Robolectric records started activities instead of launching them, and this reads the one
        // the gateway started.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.action)
        // The defaults -1 and, for skip UI, true differ from the expected values, so a missing
        // extra fails these checks.
        assertEquals(7, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(5, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertEquals("起床", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        assertEquals(false, intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true))
        // The intent is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The summary shows the time with leading zeros, so 7 and 5 become "07:05".
        assertTrue(result.summary.contains("07:05"))
    }

    @Test
    fun mediaVolumeIsSetAndReadBack() = runBlocking {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val result = gateway.setMediaVolume(100)
        // 100 percent maps to the stream maximum, and 0 maps back to a reading of 0 percent.
        assertEquals(maximum, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(result.summary, result.summary.contains("100%"))
        gateway.setMediaVolume(0)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0, gateway.readStatus().mediaVolumePercent)
    }

    @Test
    fun copyTaskToolPutsTextOnClipboard() = runBlocking {
        val tool = PhoneControlTaskTool(gateway, PhoneControlTaskTool.Action.COPY)
        // A minimal execution context with fixed task and step ids; progress reports are ignored.
        val context = object : ToolExecutionContext {
            override val taskId = "t"
            override val stepId = "s"
            override fun reportProgress(update: ToolProgressUpdate) = Unit
        }
        val result = tool.execute(mapOf("text" to "hello 42"), context)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello 42", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(result.confirmedSuccess)
        // The tool reports confirmed success, and its output is JSON starting with "success":
        // true.
        assertTrue(result.output.startsWith("{\"success\":true"))
    }
}
