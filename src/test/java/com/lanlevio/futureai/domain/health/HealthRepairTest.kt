package com.lanlevio.futureai.domain.health

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lanlevio.futureai.core.security.AndroidKeystoreSecureValueStore
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.health.FileHealthRepository
import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.data.health.providerHealthTargets
import com.lanlevio.futureai.data.health.repairStrategies
import com.lanlevio.futureai.data.proactive.FileProactiveRepository
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEvent
import com.lanlevio.futureai.domain.proactive.ProactiveEventType
import com.lanlevio.futureai.domain.task.TaskAuthorizationPolicy
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.refreshHealthEvents
import com.lanlevio.futureai.runHealthCheckRepair
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import com.lanlevio.futureai.stubs.ModelServerStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthRepairTest {
    /**
     * Made once per test instance, and JUnit builds a new instance for each test; the two tests
     * use different file names under it.
     */
    private val dir: File = Files.createTempDirectory("health").toFile()

    @Test
    fun failingProviderRaisesAnEventAndRepairAfterTheServerStartsSucceeds() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val settings = AiSettingsManager(AndroidKeystoreSecureValueStore(context, "health_test"))
        // A loopback port nothing listens on any more.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The base URL uses the freed port, so a later server on that port makes the same profile
        // pass without changing the settings.
        val saved = settings.save(
            AiSettings(profileId = "p1", name = "Stand-in", baseUrl = "http://127.0.0.1:$port/v1", model = "model-a", apiKey = KEY),
        )
        assertEquals(SettingsSaveResult.Saved, saved)

        val registry = AiProviderRegistry()
        // providers is a lambda, so the targets are rebuilt from the saved settings on each run;
        // with no task engine passed, only the provider and storage-side checks have data to work
        // with.
        val monitor = HealthMonitor(
            repository = FileHealthRepository(File(dir, "health.json")),
            providers = { providerHealthTargets(settings, registry) },
            taskEngine = null,
            cacheDir = File(dir, "cache"),
            strategies = repairStrategies(),
        )
        val repairs = FileRepairRepository(File(dir, "repairs.json"))
        val proactive = ProactiveEngine(FileProactiveRepository(File(dir, "events.json")))
        // The policy is supplied through a lambda, so the engine reads it when a repair runs.
        val healing = SelfHealingEngine(monitor, repairs, { POLICY })
        val latestReport = mutableStateOf<HealthReport?>(null)
        val repairRecords = mutableStateOf<List<RepairRecord>>(emptyList())
        val healthIssues = mutableStateOf<List<HealthIssue>>(emptyList())
        val centerEvents = mutableStateOf<List<ProactiveEvent>>(emptyList())

        // Nothing listens on the port yet, so the provider check fails; the call fills the report,
        // repair records, issues and event-centre holders.
        refreshHealthEvents(monitor, repairs, proactive, latestReport, repairRecords, healthIssues, centerEvents)

        val failed = latestReport.value!!.results.single { it.checkId == "provider.p1" }
        assertEquals(HealthStatus.FAILED, failed.status)
        assertTrue(failed.canSelfHeal)
        val event = centerEvents.value.single()
        assertEquals(ProactiveEventType.HEALTH_ISSUE, event.type)
        // The dedup key is the check id prefixed with health-, and the event points back at that
        // check by kind and id.
        assertEquals("health-provider.p1", event.dedupKey)
        assertEquals("CHECK", event.relatedKind)
        assertEquals("provider.p1", event.relatedId)
        val issue = healthIssues.value.single { it.checkId == "provider.p1" }
        assertNull(issue.resolvedAtMs)

        // Same port, key and model as the saved profile, so the retest now reaches a working
        // endpoint; use closes the server once the repair returns.
        ModelServerStandIn(port, KEY, listOf("model-a")).start().use {
            val repairingCheckId = mutableStateOf<String?>(null)
            runHealthCheckRepair(
                "provider.p1", healing, monitor, repairs, proactive, repairingCheckId,
                latestReport, repairRecords, healthIssues, centerEvents,
            )
            // The in-progress marker the screen would show goes back to null once the repair has
            // finished.
            assertNull(repairingCheckId.value)
        }

        val record = repairRecords.value.single()
        assertEquals(RepairOutcome.REPAIRED, record.outcome)
        assertEquals("provider.retest", record.repairId)
        assertEquals(issue.issueId, record.issueId)
        // The first attempt for this issue, and the recheck after the repair came back OK.
        assertEquals(1, record.attempt)
        assertEquals(HealthStatus.OK, record.recheckStatus)
        assertEquals(HealthStatus.OK, latestReport.value!!.results.single().status)
        // The re-run closed the issue; the check's history holds both runs, newest first.
        assertNotNull(healthIssues.value.single { it.issueId == issue.issueId }.resolvedAtMs)
        assertEquals(
            listOf(HealthStatus.OK, HealthStatus.FAILED),
            monitor.historyFor("provider.p1").map { it.status },
        )
    }

    @Test
    fun openIssuesLeaveResolvedOnesOut() = runBlocking {
        val repository = FileHealthRepository(File(dir, "issues.json"))
        // The last constructor argument is null for i1 and 5 for i2; only i1 shows up in
        // openIssues, while allIssues returns both.
        repository.upsertIssue(HealthIssue("i1", "storage.state", HealthStatus.WARNING, "d", "e", 1, 1, 1, null))
        repository.upsertIssue(HealthIssue("i2", "tasks.flow", HealthStatus.WARNING, "d", "e", 1, 1, 1, 5))
        assertEquals(listOf("i1"), repository.openIssues().map { it.issueId })
        assertEquals(setOf("i1", "i2"), repository.allIssues().map { it.issueId }.toSet())
        // A resolved issue of the same check leaves the open one open.
        repository.upsertIssue(HealthIssue("i0", "storage.state", HealthStatus.WARNING, "d", "e", 0, 0, 1, 1))
        assertEquals(listOf("i1"), repository.openIssues().map { it.issueId })
    }

    private companion object {
        const val KEY = "sk-health-test"
        /**
         * The positional order follows the named fields in TaskEngineTest: enabled, confirm side
         * effects, 8 steps, 2 retries, 30 s per step, 300 s in total, no plan review, history
         * kept.
         */
        val POLICY = TaskEnginePolicy(true, TaskAuthorizationPolicy.CONFIRM_SIDE_EFFECTS, 8, 2, 30_000, 300_000, false, true)
    }
}
