/*
 * Exercises TaskEngine from plan to finished task. A TaskPlanSource returns plan JSON, the engine
 * validates it against the tools in BuiltInTaskToolRegistry, and the task then waits READY because
 * the policy asks for plan review. start runs the steps on a coroutine scope that the test
 * scheduler drives, so advanceUntilIdle decides when work actually happens. Further tests cover a
 * rejected plan, pause and resume, a side-effect phone step that waits for approval, and a second
 * engine that reloads stored tasks and resets a step cut off mid-call.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.data.task.FileTaskRepository
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class TaskEngineTest {
    /**
     * reviewPlanBeforeExecution true keeps a planned task at READY until start; maxRetries 1 and
     * the 30 s step and 300 s total limits stay far above what these steps take.
     */
    private val policy = TaskEnginePolicy(
        enabled = true,
        authorizationPolicy = TaskAuthorizationPolicy.CONFIRM_SIDE_EFFECTS,
        maxSteps = 12,
        maxRetries = 1,
        stepTimeoutMillis = 30_000,
        totalTimeoutMillis = 300_000,
        reviewPlanBeforeExecution = true,
        retainHistory = true,
    )

    /**
     * A map keyed by task id: save replaces the whole aggregate, load returns newest created
     * first, and clearFinished removes succeeded, failed and cancelled tasks and returns how many
     * it removed.
     */
    private class MemoryRepository : TaskRepository {
        val stored = linkedMapOf<String, TaskAggregate>()
        override suspend fun load() = stored.values.sortedByDescending { it.task.createdAtMs }
        override suspend fun save(aggregate: TaskAggregate) { stored[aggregate.task.id] = aggregate }
        override suspend fun delete(taskId: String) { stored.remove(taskId) }
        override suspend fun clearFinished(): Int {
            val done = stored.values.filter { it.task.status in setOf(TaskStatus.SUCCEEDED, TaskStatus.FAILED, TaskStatus.CANCELLED) }
            done.forEach { stored.remove(it.task.id) }
            return done.size
        }
    }

    /** Answers "add A and B" with one calculator step, the way a planning model would. */
    private class AdditionPlanSource(private val steps: Int = 1) : TaskPlanSource {
        /**
         * The first two digit runs in the goal become the operands, so "add 17 and 25" gives 17
         * and 25; a goal without two numbers throws on the null match.
         */
        override suspend fun requestPlan(taskId: String, goal: String, tools: List<ToolDefinition>, maxSteps: Int): TaskPlanResponse {
            val (a, b) = Regex("""(\d+)\D+(\d+)""").find(goal)!!.destructured
            // Steps form a chain: s1 has no dependencies and each later si depends on s(i-1); with
            // steps = 2 that gives s1, then s2 waiting on s1.
            val stepJson = (1..steps).joinToString(",") { i ->
                val deps = if (i == 1) "[]" else "[\"s${i - 1}\"]"
                """{"id":"s$i","title":"计算 $a + $b","description":"用本地计算器求和","dependsOn":$deps,"executorId":"local.calculator",""" +
                    """"input":{"expression":"$a + $b"},"verificationRuleIds":["structure.non-empty-output","result.calculation-matches-expression","evidence.current-step"]}"""
            }
            // Fixed planner usage so the response looks like one reported by a real model call.
            return TaskPlanResponse("""{"title":"求和","steps":[$stepJson]}""", TaskPlannerUsage("stand-in", "p1", 10, 20, 5L, null))
        }
    }

    /**
     * The engine's scope uses a StandardTestDispatcher on the runTest scheduler, so launched work
     * waits until the test advances that scheduler.
     */
    private fun TestScope.engine(repository: TaskRepository = MemoryRepository()) =
        TaskEngine(repository, BuiltInTaskToolRegistry(repository), CoroutineScope(StandardTestDispatcher(testScheduler)))

    @Test
    fun additionGoalPlansToCalculatorAndEndsVerified() = runTest {
        val engine = engine()
        // The cast fails the test if planning did not give Ready.
        val plan = engine.plan("add 17 and 25", AdditionPlanSource(), policy) as TaskPlanResult.Ready
        val step = plan.aggregate.steps.single()
        assertEquals("local.calculator", step.executorId)
        assertEquals("17 + 25", step.input["expression"])
        // Plan review is on: nothing runs before start.
        assertEquals(TaskStatus.READY, engine.tasks.value.single().task.status)

        // start returns true when the run is accepted; the steps only execute during
        // advanceUntilIdle.
        assertTrue(engine.start(plan.aggregate.task.id, policy))
        advanceUntilIdle()

        val done = engine.tasks.value.single()
        assertEquals(TaskStatus.SUCCEEDED, done.task.status)
        assertEquals(TaskConclusion.VERIFIED_SUCCESS, done.task.result?.conclusion)
        val finished = done.steps.single()
        assertEquals(VerificationStatus.VERIFIED, finished.verification?.status)
        // 17 + 25 = 42, which the calculation-matches-expression rule also checks and records as
        // evidence for s1.
        assertTrue(finished.result!!.output, finished.result!!.output.contains("42"))
        assertTrue(done.evidence.any { it.ruleId == "result.calculation-matches-expression" && it.stepId == "s1" })
    }

    @Test
    fun planThatFailsValidationIsRejectedWithReason() = runTest {
        val engine = engine()
        val source = object : TaskPlanSource {
            override suspend fun requestPlan(taskId: String, goal: String, tools: List<ToolDefinition>, maxSteps: Int) = TaskPlanResponse(
                """{"title":"x","steps":[{"id":"s1","title":"t","description":"d","dependsOn":[],"executorId":"local.nowhere","input":{},"verificationRuleIds":["evidence.current-step"]}]}""",
                TaskPlannerUsage("stand-in", null, null, null, null, null),
            )
        }
        // The plan names an executor that is not registered, so validation rejects it and the
        // reason names the tool.
        val result = engine.plan("do something", source, policy) as TaskPlanResult.Rejected
        assertTrue(result.reason, result.reason.contains("未注册工具 local.nowhere"))
        // A rejected plan is still stored, as a FAILED task, both in the result and in the
        // engine's list.
        assertEquals(TaskStatus.FAILED, result.aggregate.task.status)
        assertEquals(TaskStatus.FAILED, engine.tasks.value.single().task.status)
    }

    @Test
    fun pauseThenResumeFinishes() = runTest {
        val engine = engine()
        val id = (engine.plan("add 1 and 2", AdditionPlanSource(steps = 2), policy) as TaskPlanResult.Ready).aggregate.task.id
        engine.start(id, policy)
        // Pause is requested before the scheduler runs anything, so the queued work finds the task
        // pausing and it stops as PAUSED.
        engine.pause(id)
        advanceUntilIdle()
        assertEquals(TaskStatus.PAUSED, engine.tasks.value.single().task.status)

        // resume queues the remaining steps again; s2 waits on s1, and both must end SUCCEEDED.
        assertTrue(engine.resume(id, policy))
        advanceUntilIdle()
        val done = engine.tasks.value.single()
        assertEquals(TaskStatus.SUCCEEDED, done.task.status)
        assertTrue(done.steps.all { it.status == TaskStepStatus.SUCCEEDED })
    }

    @Test
    fun sideEffectPhoneStepWaitsForApprovalThenRunsOnce() = runTest {
        val copied = mutableListOf<String>()
        val gateway = object : PhoneActionGateway {
            override suspend fun readStatus() = PhoneDeviceStatus("d", "15", 80, false, "Wi-Fi", 50, "zh-CN")
            override suspend fun setMediaVolume(percent: Int) = PhoneActionResult("", "")
            override suspend fun openSystemSettings(page: String) = PhoneActionResult("", "")
            override suspend fun requestAlarm(hour: Int, minute: Int, label: String) = PhoneActionResult("", "")
            override suspend fun requestTimer(seconds: Int, label: String) = PhoneActionResult("", "")
            override suspend fun copyText(text: String): PhoneActionResult { copied += text; return PhoneActionResult("已复制", "剪贴板") }
            override suspend fun shareText(text: String) = PhoneActionResult("", "")
        }
        val repository = MemoryRepository()
        val engine = TaskEngine(repository, BuiltInTaskToolRegistry(repository, gateway), CoroutineScope(StandardTestDispatcher(testScheduler)))
        val source = object : TaskPlanSource {
            override suspend fun requestPlan(taskId: String, goal: String, tools: List<ToolDefinition>, maxSteps: Int) = TaskPlanResponse(
                """{"title":"复制","steps":[{"id":"s1","title":"复制文本","description":"复制","dependsOn":[],"executorId":"local.phone.copy-text","input":{"text":"hi"},"verificationRuleIds":["status.confirmed-success","evidence.current-step"]}]}""",
                TaskPlannerUsage("stand-in", null, null, null, null, null),
            )
        }
        val id = (engine.plan("copy hi", source, policy) as TaskPlanResult.Ready).aggregate.task.id
        engine.start(id, policy)
        // Under CONFIRM_SIDE_EFFECTS the copy step does not run: the task stops at
        // WAITING_FOR_APPROVAL and nothing has been copied.
        advanceUntilIdle()
        assertEquals(TaskStatus.WAITING_FOR_APPROVAL, engine.tasks.value.single().task.status)
        assertTrue(copied.isEmpty())

        // Approving s1 lets it run; copied holding a single "hi" shows it ran exactly once.
        assertTrue(engine.approveStep(id, "s1", policy))
        advanceUntilIdle()
        assertEquals(TaskStatus.SUCCEEDED, engine.tasks.value.single().task.status)
        assertEquals(listOf("hi"), copied)
    }

    @Test
    fun newEngineLoadsStoredTasksAndRecoversInterruptedStep() = runBlocking {
        val dir = Files.createTempDirectory("tasks").toFile()
        val file = File(dir, "tasks.json")
        val first = FileTaskRepository(file)
        // This test uses runBlocking, so the engine shares its event loop; plan persists through
        // FileTaskRepository to the file.
        val engine1 = TaskEngine(first, BuiltInTaskToolRegistry(first), CoroutineScope(coroutineContext))
        val ready = (engine1.plan("add 17 and 25", AdditionPlanSource(), policy) as TaskPlanResult.Ready).aggregate
        // A second task whose calculator call was cut off by process death.
        val interrupted = ready.copy(
            task = ready.task.copy(id = "task-old", createdAtMs = ready.task.createdAtMs - 1_000, status = TaskStatus.RUNNING),
            steps = ready.steps.map { it.copy(taskId = "task-old", status = TaskStepStatus.RUNNING) },
            invocations = listOf(ToolInvocation("task-old:s1:1", "task-old", "s1", "local.calculator", ToolInvocationStatus.STARTED, "task-old:s1", 1L)),
        )
        first.save(interrupted)

        val second = FileTaskRepository(file)
        val engine2 = TaskEngine(second, BuiltInTaskToolRegistry(second), CoroutineScope(coroutineContext))
        // load reads the file through a fresh repository and engine and applies recovery to the
        // interrupted task.
        engine2.load(policy)
        val tasks = engine2.tasks.value
        // Newest first: the untouched ready task, then task-old.
        assertEquals(listOf(ready.task.id, "task-old"), tasks.map { it.task.id })
        assertEquals(TaskStatus.READY, tasks[0].task.status)
        assertEquals("17 + 25", tasks[0].steps.single().input["expression"])
        // The calculator is side-effect free and idempotent: the step is reset and the task waits.
        assertEquals(TaskStatus.PAUSED, tasks[1].task.status)
        assertEquals(TaskStepStatus.READY, tasks[1].steps.single().status)
        // The recovered PAUSED state was written back to the file, not only held in memory.
        assertEquals(TaskStatus.PAUSED, second.load().first { it.task.id == "task-old" }.task.status)
        dir.deleteRecursively()
        Unit
    }
}
