/*
 * Runs PeriodicHealthWorker directly through WorkManager's test builder on the Robolectric
 * application, with no activity started. The first test points a provider profile at a closed
 * loopback port. It then expects the run to succeed, a PERIODIC report in health.json with that
 * provider failed, and exactly one HEALTH_ISSUE proactive event. The second test clears the shared
 * runner resolver to get a retry, and restores it in a finally block so later tests still see the
 * application's resolver.
 */
package com.lanlevio.futureai.platform.schedule

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lanlevio.futureai.FutureAiApplication
import com.lanlevio.futureai.data.health.FileHealthRepository
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.health.HealthStatus
import com.lanlevio.futureai.domain.health.HealthTrigger
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The worker as WorkManager would run it with no activity open: it finds the runner through the
 * resolver the application set at start-up and uses the application's own health graph.
 */
@RunWith(RobolectricTestRunner::class)
class PeriodicHealthWorkerTest {
    @Test
    fun periodicRunWritesAReportAndRaisesEvents() = runBlocking {
        // Replaces any provider an earlier test left with an empty one.
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<FutureAiApplication>()
        // The socket takes a free loopback port, and `use` closes it at once, so unless another
        // process grabs the port, nothing answers there and the provider check fails.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The check id "provider.bg" and the dedup key "health-provider.bg" asserted below are
        // expected to come from this profileId.
        app.settingsManager.save(
            AiSettings(profileId = "bg", name = "Background", baseUrl = "http://127.0.0.1:$port/v1", model = "m", apiKey = "k"),
        )

        val worker = TestListenableWorkerBuilder<PeriodicHealthWorker>(app).build()
        val result = worker.doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        val report = FileHealthRepository(File(app.filesDir, "health.json")).latestReport()
        assertNotNull(report)
        assertEquals(HealthTrigger.PERIODIC, report!!.trigger)
        // single() also fails if there is no provider.bg result, or more than one.
        assertEquals(HealthStatus.FAILED, report.results.single { it.checkId == "provider.bg" }.status)
        // single() fails on zero or several events, so this asserts the run raised exactly one.
        val event = app.proactiveEngine.center().single()
        assertEquals(ProactiveEventType.HEALTH_ISSUE, event.type)
        assertEquals("health-provider.bg", event.dedupKey)
    }

    @Test
    fun withoutARunnerTheWorkerRetries() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<FutureAiApplication>()
        val resolve = HealthWorkScheduler.PeriodicHealthRunnerProvider.resolve
        // The resolver is shared process-wide, hence the restore in finally even when the
        // assertion fails.
        HealthWorkScheduler.PeriodicHealthRunnerProvider.resolve = null
        try {
            val worker = TestListenableWorkerBuilder<PeriodicHealthWorker>(app).build()
            assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        } finally {
            HealthWorkScheduler.PeriodicHealthRunnerProvider.resolve = resolve
        }
    }
}
