/*
 * Plans and runs a task with TaskEngine, using AiTaskPlanSource over an Anthropic Messages
 * provider pointed at ModelServerStandIn. The plan for an addition must be a single
 * local.calculator step and must record the planner model, tokens and one usage record tied to the
 * task. Starting the task must then end in a verified success whose output contains 42. A request
 * the server cannot plan must come back as Rejected.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.task.BuiltInTaskToolRegistry
import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskAuthorizationPolicy
import com.lanlevio.futureai.domain.task.TaskConclusion
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.domain.task.TaskPlanResult
import com.lanlevio.futureai.domain.task.TaskRepository
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageRepository
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import com.lanlevio.futureai.stubs.ModelServerStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Planning through a real provider against the model server stand-in. */
class AiTaskPlanSourceTest {
    /**
     * reviewPlanBeforeExecution is false, so the test can call start right after plan.
     */
    private val policy = TaskEnginePolicy(true, TaskAuthorizationPolicy.CONFIRM_SIDE_EFFECTS, 12, 1, 30_000, 300_000, reviewPlanBeforeExecution = false, retainHistory = true)

    /**
     * Keeps aggregates in memory, keyed by task id in insertion order; save replaces an aggregate
     * with the same id, and clearFinished removes nothing and reports zero.
     */
    private class MemoryTasks : TaskRepository {
        val tasks = linkedMapOf<String, TaskAggregate>()
        override suspend fun load() = tasks.values.toList()
        override suspend fun save(aggregate: TaskAggregate) { tasks[aggregate.task.id] = aggregate }
        override suspend fun delete(taskId: String) { tasks.remove(taskId) }
        override suspend fun clearFinished() = 0
    }

    /**
     * Collects usage records in memory; load returns a copy of the list.
     */
    private class MemoryUsage : UsageRepository {
        val usage = mutableListOf<UsageRecord>()
        override suspend fun load() = UsageSnapshot(usage.toList())
        override suspend fun append(record: UsageRecord) { usage += record }
    }

    @Test
    fun standInPlansAdditionAndTheTaskEndsVerified() = runBlocking {
        ModelServerStandIn(0, "k", listOf("planner")).start().use { server ->
            val memory = MemoryTasks()
            val usage = MemoryUsage()
            val provider = AiProviderRegistry().create(ProviderProtocol.ANTHROPIC_MESSAGES) { AiChatConfig(server.baseUrl, "planner", "k") }
            val source = AiTaskPlanSource(provider, "p1", "Stand-in", "planner", 1.0, 2.0, usage)
            // The engine runs in the runBlocking scope, so its work happens on the test's own
            // thread between suspensions.
            val engine = TaskEngine(memory, BuiltInTaskToolRegistry(memory), CoroutineScope(coroutineContext))

            // 17 + 25 = 42; the plan source must turn the goal into this expression for the
            // calculator.
            val ready = engine.plan("add 17 and 25", source, policy) as TaskPlanResult.Ready
            val step = ready.aggregate.steps.single()
            assertEquals("local.calculator", step.executorId)
            assertEquals("17 + 25", step.input["expression"])
            assertEquals("planner", ready.aggregate.task.plannerModel)
            assertEquals(ready.aggregate.task.id, usage.usage.single().taskId)
            assertTrue((ready.aggregate.task.promptTokens ?: 0) > 0)

            engine.start(ready.aggregate.task.id, policy)
            // Waits up to 10 seconds on the tasks flow until the only task reports SUCCEEDED;
            // withTimeout fails the test if it never does.
            val done = withTimeout(10_000) { engine.tasks.first { it.single().task.status == TaskStatus.SUCCEEDED } }.single()
            assertEquals(TaskConclusion.VERIFIED_SUCCESS, done.task.result?.conclusion)
            assertTrue(done.steps.single().result!!.output.contains("42"))

            val rejected = engine.plan("tidy my desk", source, policy) as TaskPlanResult.Rejected
            assertTrue(rejected.reason, rejected.reason.startsWith("需要补充信息"))
        }
    }
}
