/*
 * Tests ProactiveEngine over a FileProactiveRepository in a temporary file, with a clock and a
 * notification sink the test controls. emit merges events that share a key, and center lists open
 * events newest first. snooze, mute and resolve change what that list shows, and recoverOnStartup
 * in a fresh engine wakes expired snoozes and retries posts that failed. The last test swaps in
 * AndroidProactiveNotificationSink and toggles the POST_NOTIFICATIONS grant. A denied post leaves
 * the event marked degraded, and an allowed one appears in the shadow NotificationManager.
 */
package com.lanlevio.futureai.domain.proactive

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlevio.futureai.data.proactive.FileProactiveRepository
import com.lanlevio.futureai.platform.notify.AndroidProactiveNotificationSink
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProactiveEngineTest {
    private val dir: File = Files.createTempDirectory("proactive").toFile()
    private val file = File(dir, "events.json")
    /**
     * Clock in milliseconds read by every engine built here; tests move it between calls to set
     * createdAtMs, lastSeenAtMs and the snooze expiry.
     */
    private var now = 1_000L
    private val notified = mutableListOf<String>()
    private var deliver = true
    /**
     * Records each dedup key it is asked to post and returns deliver; returning false leaves the
     * event stored with notificationDegraded set.
     */
    private val sink = object : ProactiveNotificationSink {
        override suspend fun notify(event: ProactiveEvent): Boolean {
            notified += event.dedupKey
            return deliver
        }
    }

    /**
     * Each call builds a new engine over the same file, which is how the recovery test stands in
     * for a restart while keeping the stored events.
     */
    private fun engine() = ProactiveEngine(FileProactiveRepository(file), sink) { now }

    /**
     * Sends priority 3, related kind CHECK and the key as related id; returns the emitted event,
     * or null when the engine drops it, as for a muted kind.
     */
    private suspend fun ProactiveEngine.raise(key: String, type: ProactiveEventType = ProactiveEventType.HEALTH_ISSUE) =
        emit(type, key, "title $key", "detail $key", 3, "CHECK", key)

    @Test
    fun eventsDedupeByKeyAndListNewestFirst() = runBlocking {
        val engine = engine()
        engine.raise("a")
        now = 2_000L
        engine.raise("b", ProactiveEventType.TASK_FAILED)
        now = 3_000L
        // The repeat of a at 3,000 ms raises occurrences to 2 and lastSeenAtMs to 3,000, keeps
        // createdAtMs at 1,000, and is not posted a second time.
        engine.raise("a")

        val center = engine.center()
        assertEquals(listOf("a", "b"), center.map { it.dedupKey })
        assertEquals(2, center[0].occurrences)
        assertEquals(3_000L, center[0].lastSeenAtMs)
        assertEquals(1_000L, center[0].createdAtMs)
        // Only new events are posted to the system tray.
        assertEquals(listOf("a", "b"), notified)
        assertTrue(center.all { it.notifiedAtMs != null && !it.notificationDegraded })
    }

    @Test
    fun snoozeMuteAndResolveChangeTheList() = runBlocking {
        val engine = engine()
        val a = engine.raise("a")!!
        val b = engine.raise("b")!!

        // One hour past the clock: 60×60×1,000 = 3,600,000 ms; a snoozed event still appears in
        // center, with status SNOOZED.
        engine.snooze(a.eventId, now + 60 * 60 * 1_000L)
        assertEquals(ProactiveStatus.SNOOZED, engine.center().first { it.eventId == a.eventId }.status)

        engine.mute(b.eventId)
        assertEquals(listOf(a.eventId), engine.center().map { it.eventId })
        // A muted kind stays quiet.
        assertNull(engine.raise("b"))
        assertEquals(listOf(a.eventId), engine.center().map { it.eventId })

        engine.resolve(a.eventId)
        assertTrue(engine.center().isEmpty())
        // The same problem after a resolve is a new event.
        val again = engine.raise("a")!!
        assertFalse(again.eventId == a.eventId)
        assertEquals(1, again.occurrences)
        assertEquals(listOf(again.eventId), engine.center().map { it.eventId })
    }

    @Test
    fun recoverOnStartupWakesSnoozesAndRetriesBlockedNotifications() = runBlocking {
        deliver = false
        // With deliver false both events are stored as degraded; b is snoozed until 1,000 + 1,000
        // = 2,000 ms.
        val first = engine()
        val a = first.raise("a")!!
        val b = first.raise("b")!!
        assertTrue(a.notificationDegraded)
        first.snooze(b.eventId, now + 1_000L)

        // A new process: notifications allowed again, the snooze has run out.
        deliver = true
        notified.clear()
        // The clock moves from 1,000 to 6,000 ms, past b's snooze end at 2,000, so recovery wakes
        // b to PENDING and posts both events.
        now += 5_000L
        val second = engine()
        second.recoverOnStartup()

        val center = second.center()
        assertEquals(setOf(a.eventId, b.eventId), center.map { it.eventId }.toSet())
        assertTrue(center.all { it.status == ProactiveStatus.PENDING && it.notifiedAtMs != null && !it.notificationDegraded })
        assertEquals(setOf("a", "b"), notified.toSet())
    }

    @Test
    fun androidSinkPostsASystemNotification() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = context.getSystemService(NotificationManager::class.java)
        val engine = ProactiveEngine(FileProactiveRepository(file), AndroidProactiveNotificationSink(context)) { now }

        // Denying the permission makes the system sink fail the post, so the event is kept but
        // marked degraded and the tray stays empty.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val blocked = engine.raise("blocked")!!
        assertTrue(blocked.notificationDegraded)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val event = engine.raise("shown")!!
        assertNotNull(event.notifiedAtMs)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("title shown", shadowOf(posted).contentTitle)
        assertEquals("detail shown", shadowOf(posted).contentText)
    }
}
