/*
 * Tests ArenaRunner and TaskReputationBridge using files in a temporary directory and a
 * ModelServerStandIn that echoes prompts. The arena test saves two profiles, runs one round and
 * reads it back through a fresh FileArenaRepository. It then checks the entries, review,
 * verification and the reputation each model gained. The task test feeds one finished task to the
 * bridge. Directory, server and ReputationStore are fields, so each test gets its own, and
 * tearDown closes the server and deletes the directory.
 */
package com.lanlevio.futureai.data.arena

import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.reputation.FileReputationRepository
import com.lanlevio.futureai.data.reputation.TaskReputationBridge
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.task.Task
import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskConclusion
import com.lanlevio.futureai.domain.task.TaskResult
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.stubs.ModelServerStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArenaRoundTest {
    /**
     * Keeps secure values in a plain map and accepts every write, so AiSettingsManager can save
     * profiles without a keystore.
     */
    private class MemoryStore : SecureValueStore {
        val values = HashMap<String, String>()
        override fun getString(key: String) = values[key]
        override fun putString(key: String, plainText: String): Boolean { values[key] = plainText; return true }
        override fun contains(key: String) = key in values
    }

    private val dir: File = Files.createTempDirectory("arena").toFile()
    private val server = ModelServerStandIn(0, "stand-in-key", listOf("model-a", "model-b")).start()
    /**
     * Reputation is persisted to reputation.json in the temporary directory, with the wall clock
     * as its time source.
     */
    private val reputation = ReputationStore(FileReputationRepository(File(dir, "reputation.json")), System::currentTimeMillis)

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    @Test
    fun roundWithTwoProfilesIsReviewedSavedAndFeedsReputation() = runBlocking {
        val settings = AiSettingsManager(MemoryStore())
        // An OpenAI-compatible profile (no stream usage from a custom endpoint) and an Anthropic one.
        listOf("model-a" to ProviderProtocol.OPENAI_COMPATIBLE, "model-b" to ProviderProtocol.ANTHROPIC_MESSAGES).forEach { (model, protocol) ->
            settings.save(AiSettings(providerName = "Stand-in $model", baseUrl = server.baseUrl, model = model, apiKey = "stand-in-key", providerProtocol = protocol, inputUsdPerMillion = "1", outputUsdPerMillion = "2"))
        }
        val ids = settings.profiles().map { it.id }
        val runner = ArenaRunner(settings, AiProviderRegistry(), FileArenaRepository(File(dir, "arena.json")), reputation)

        // One round sends the same prompt to both profiles; run must have answered, reviewed,
        // verified and saved the round by the time it returns, since the file is read straight
        // after.
        runner.run("计算 128 * 64", ids, ModelTask.GENERAL)

        // A new repository over the same file reads the round back.
        val session = FileArenaRepository(File(dir, "arena.json")).all().single()
        assertEquals(listOf("model-a", "model-b"), session.entries.map { it.modelKey })
        session.entries.forEach { entry -> assertEquals("计算 128 * 64", entry.answer) }
        // The OpenAI-compatible entry gets no stream usage, so it has no cost; the Anthropic entry
        // reports tokens, priced at 1 and 2 USD per million.
        assertNull(session.entries[0].costUsd)
        assertNotNull(session.entries[1].promptTokens)
        assertNotNull(session.entries[1].costUsd)
        val review = session.review ?: throw AssertionError("no review")
        // The first profile reviews the round; both echoed answers are the same text, which gives
        // one agreement and no conflicts.
        assertEquals("model-a", review.reviewerModelKey)
        assertEquals(1, review.agreements.size)
        assertTrue(review.conflicts.isEmpty())
        // The stand-in echoes the prompt, so neither answer holds 8192.
        val verification = session.verification ?: throw AssertionError("no verification")
        assertEquals("calculator", verification.method)
        assertEquals(mapOf("model-a" to false, "model-b" to false), verification.perEntry)
        assertNotNull(session.conclusion?.recommendedModelKey)

        val views = reputation.allViews()
        assertEquals(setOf("model-a", "model-b"), views.map { it.modelKey }.toSet())
        views.forEach { view ->
            assertEquals(1, view.sampleSize)
            assertFalse(view.sufficientSamples)
            // Each model has one sample, too few to count as sufficient, recorded as one
            // verification failure from the arena.
            assertEquals(mapOf("verification_failed" to 1), view.failureTypes)
            assertEquals("ARENA", view.recentHistory.single().source)
        }

        reputation.reset(null, null)
        assertTrue(reputation.allViews().isEmpty())
    }

    @Test
    fun finishedTaskIsRecordedForItsPlannerModel() = runBlocking {
        val task = Task(
            id = "t1", goal = "修复这个函数的 bug", createdAtMs = 1L, status = TaskStatus.SUCCEEDED,
            plannerModel = "model-a", plannerProfileId = "p1", planVersion = "1", promptTokens = 10,
            completionTokens = 20, plannerDurationMs = 1_200L, estimatedCostUsd = 0.001,
            result = TaskResult(TaskConclusion.VERIFIED_SUCCESS, "done", 2L),
        )
        TaskReputationBridge(reputation).onTaskFinished(TaskAggregate(task, emptyList(), emptyList(), emptyList()), 0.001)

        // The goal asks to fix a bug in a function, and the view is looked up under
        // ModelTask.CODING, where the bridge must have filed it.
        val view = reputation.view("model-a", ModelTask.CODING) ?: throw AssertionError("no view")
        assertEquals(1, view.sampleSize)
        assertEquals(0, view.failure)
        // With a single sample the average latency is that task's plannerDurationMs of 1 200 ms,
        // and a VERIFIED_SUCCESS conclusion counts no failure.
        assertEquals(1_200L, view.averageLatencyMs)
        assertEquals("TASK", view.recentHistory.single().source)
    }
}
