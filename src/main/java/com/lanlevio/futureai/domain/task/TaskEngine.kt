/*
 * Runs task plans as a chain of guarded state changes: every public command and each step of a run
 * goes through mutate, which holds one mutex while it reads the published snapshot, applies a pure
 * change, saves it and republishes it. start, resume, approveStep and retryStep each flip the task
 * to RUNNING under that lock and then call launchRun, whose job loops in runTask. Each pass
 * re-reads the task, re-derives the dependency order, picks the first unfinished step and hands it
 * to executeStep, which checks permissions, runs the tool under a timeout, stores evidence and
 * hands off to verifyStep. Running jobs live in jobs and pending pauses in pauseRequests, both
 * keyed by task id, and pause, resume, approve, retry and cancel check them so they do not collide
 * with a live run. The private helpers at the end build new aggregates and change nothing in
 * place, and status changes made through withStatus or withStepStatus go through TaskStateMachine
 * checks.
 */
package com.lanlevio.futureai.domain.task

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 任务引擎：规划、按依赖顺序执行、权限闸门、证据与本地验证、暂停/继续/批准/重试/取消，以及重启后的恢复。
 *
 * 每次状态变化都先写入 [repository] 再发布到 [tasks]（最新的任务在前）。执行在 [scope] 上进行，
 * 该作用域应与进程同寿命（FutureAiApplication.taskScope），这样离开任务中心页面不会中断任务。
 */
class TaskEngine(
    private val repository: TaskRepository,
    private val tools: TaskToolRegistry,
    private val scope: CoroutineScope,
    private val clock: TaskClock = SystemTaskClock,
) {
    /**
     * Helpers are built per engine, and audit and recovery share the engine clock, so event times
     * match the times this class writes.
     */
    private val audit = TaskAuditLogger(clock)
    private val planner = TaskPlanner(tools)
    private val permissionChecker = TaskPermissionChecker()
    private val verifier = VerificationEngine()
    private val recovery = TaskRecoveryManager(tools, audit, clock)

    /**
     * Serialises every read-modify-write of _tasks and the repository. find() reads without it, so
     * a caller that checks state outside mutate must check again inside the change lambda.
     */
    private val mutex = Mutex()
    /**
     * At most one job per task id. Completion removes an entry only while it still maps to that
     * same job, so a finished older run cannot drop a newer one.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Task ids whose running job should stop at its next loop pass. resume, cancel and job
     * completion clear an id, so a stale request cannot pause a later run.
     */
    private val pauseRequests: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Kept sorted newest first by createdAtMs, and only replaced under the mutex.
     */
    private val _tasks = MutableStateFlow<List<TaskAggregate>>(emptyList())
    val tasks: StateFlow<List<TaskAggregate>> = _tasks.asStateFlow()

    private val _progress = MutableStateFlow<TaskStepProgress?>(null)

    /** The step running now, or null between steps. */
    val progress: StateFlow<TaskStepProgress?> = _progress.asStateFlow()

    /**
     * Loads the stored tasks and reconciles every unfinished one that no job of this engine is
     * running, so steps cut off by process death become PAUSED, FAILED or UNKNOWN, never silently
     * re-run. Without [TaskEnginePolicy.retainHistory], finished tasks are dropped.
     */
    suspend fun load(policy: TaskEnginePolicy) {
        mutex.withLock {
            // NonCancellable keeps clearing, reconciling and saving together once the lock is
            // held, so a cancelled caller cannot leave the store half reconciled.
            withContext(NonCancellable) {
                if (!policy.retainHistory) repository.clearFinished()
                val loaded = repository.load().map { aggregate ->
                    if (aggregate.task.status in FINISHED || jobs[aggregate.task.id]?.isActive == true) {
                        aggregate
                    } else {
                        val reconciled = recovery.reconcile(aggregate)
                        // Only aggregates that reconcile changed are written back, so a clean load
                        // causes no repository writes.
                        if (reconciled != aggregate) repository.save(reconciled)
                        reconciled
                    }
                }
                // Replaces the whole list rather than merging, so tasks that the repository no
                // longer returns vanish from tasks.
                _tasks.value = loaded.sortedByDescending { it.task.createdAtMs }
            }
        }
    }

    /**
     * Asks [source] for a plan and validates it. A plan that fails validation is kept as a FAILED
     * task with the reason, so it can be looked at; a failing source (network, key) throws.
     */
    suspend fun plan(goal: String, source: TaskPlanSource, policy: TaskEnginePolicy): TaskPlanResult {
        // The disabled check comes before the goal check, so a blank goal with a disabled policy
        // returns Disabled instead of throwing.
        if (!policy.enabled) return TaskPlanResult.Disabled
        require(goal.isNotBlank()) { "任务目标不能为空" }
        // Time in ms plus the first 8 characters of a random UUID, so two plans made in the same
        // millisecond still get different ids.
        val taskId = "task-${clock.nowMs()}-${UUID.randomUUID().toString().take(8)}"
        val createdAtMs = clock.nowMs()
        // Gets the full tool list and the step limit. An exception here propagates to the caller
        // before anything is stored.
        val response = source.requestPlan(taskId, goal, tools.all(), policy.maxSteps)
        // A parse error or a failed validation yields a null draft, and error carries the reason
        // when the planner gives one.
        val (draft, error) = planner.parseAndValidate(response.json, policy.maxSteps)
        return if (draft != null) {
            val aggregate = planner.toAggregate(taskId, goal, createdAtMs, draft, response.usage)
            store(aggregate)
            TaskPlanResult.Ready(aggregate)
        } else {
            // Fallback for when the validator returns no message.
            val reason = error ?: "规划未通过校验"
            val usage = response.usage
            // Built by hand with no steps and status FAILED from the start, so no state-machine
            // transition is checked. The goal is sanitized and cut to 4,000 characters, and
            // planner usage is still recorded.
            val rejected = audit.append(
                TaskAggregate(
                    task = Task(
                        id = taskId,
                        goal = TaskPrivacy.sanitize(goal).take(4_000),
                        createdAtMs = createdAtMs,
                        status = TaskStatus.FAILED,
                        plannerModel = usage.model,
                        plannerProfileId = usage.profileId,
                        planVersion = TaskPlanner.PLAN_VERSION,
                        promptTokens = usage.promptTokens,
                        completionTokens = usage.completionTokens,
                        plannerDurationMs = usage.durationMs,
                        estimatedCostUsd = usage.estimatedCostUsd,
                        result = TaskResult(TaskConclusion.FAILED, "计划被拒绝：$reason", clock.nowMs()),
                    ),
                    steps = emptyList(),
                    events = emptyList(),
                    checkpoints = emptyList(),
                ),
                TaskEventType.PLAN_REJECTED,
                "计划被拒绝：$reason",
            )
            store(rejected)
            TaskPlanResult.Rejected(rejected, reason)
        }
    }

    /** Starts a READY task; the steps run on the engine's scope. False when it can't start. */
    suspend fun start(taskId: String, policy: TaskEnginePolicy): Boolean {
        if (!policy.enabled) return false
        var started = false
        // The READY check runs inside the lock, so two racing start calls can set started only
        // once and launch one run.
        mutate(taskId) { aggregate ->
            if (aggregate.task.status != TaskStatus.READY) return@mutate aggregate
            started = true
            audit.append(withStatus(aggregate, TaskStatus.RUNNING), TaskEventType.TASK_STARTED, "开始执行 ${aggregate.steps.size} 个步骤")
        }
        // Launched after the lock is released. The run's first mutate needs the same mutex.
        if (started) launchRun(taskId, policy)
        return started
    }

    /**
     * A running task stops at the next step boundary (the current tool call is not interrupted);
     * a task that is not running pauses at once.
     */
    suspend fun pause(taskId: String) {
        // A live job only records the request, and runTask consumes it at its next loop pass. This
        // check is lock-free, so a job that ends just after it leaves the request to be cleared by
        // completion.
        if (jobs[taskId]?.isActive == true) {
            pauseRequests += taskId
            return
        }
        // With no live job, the task pauses at once if the state machine allows it from its
        // current status; otherwise nothing is written.
        mutate(taskId) { aggregate ->
            if (!TaskStateMachine.canTransition(aggregate.task.status, TaskStatus.PAUSED)) return@mutate aggregate
            audit.append(withStatus(aggregate, TaskStatus.PAUSED), TaskEventType.TASK_PAUSED, "用户暂停任务")
        }
    }

    /** False when the task can't continue, e.g. a step's outcome is UNKNOWN. */
    suspend fun resume(taskId: String, policy: TaskEnginePolicy): Boolean {
        if (!policy.enabled) return false
        if (jobs[taskId]?.isActive == true) {
            // Still running: a pause not yet reached is withdrawn.
            pauseRequests -= taskId
            // Returns true without launching anything, because the live job keeps running.
            return true
        }
        val aggregate = find(taskId) ?: return false
        // A task holding an UNKNOWN step is never resumed automatically. retryStep accepts such
        // steps when the tool is idempotent and free of side effects.
        if (aggregate.steps.any { it.status == TaskStepStatus.UNKNOWN }) return false
        // A READY task has never run, so resuming it is the same as starting it.
        if (aggregate.task.status == TaskStatus.READY) return start(taskId, policy)
        var resumed = false
        // Re-checked under the lock, because find above read a snapshot that may have changed.
        mutate(taskId) { current ->
            if (current.task.status != TaskStatus.PAUSED) return@mutate current
            resumed = true
            audit.append(withStatus(current, TaskStatus.RUNNING), TaskEventType.TASK_RESUMED, "用户继续任务")
        }
        if (resumed) launchRun(taskId, policy)
        return resumed
    }

    /** Grants approval for one step once and continues the task. */
    suspend fun approveStep(taskId: String, stepId: String, policy: TaskEnginePolicy): Boolean {
        // Refused while a job runs, so an approval can never race a loop that is still moving the
        // task.
        if (!policy.enabled || jobs[taskId]?.isActive == true) return false
        var approved = false
        mutate(taskId) { aggregate ->
            val step = aggregate.steps.firstOrNull { it.id == stepId } ?: return@mutate aggregate
            if (step.status != TaskStepStatus.WAITING_FOR_APPROVAL) return@mutate aggregate
            // PAUSED is accepted as well, so a task paused while it waited for approval can be
            // approved directly.
            if (aggregate.task.status != TaskStatus.WAITING_FOR_APPROVAL && aggregate.task.status != TaskStatus.PAUSED) return@mutate aggregate
            approved = true
            // The approval flag is read by executeStep's permission check. If the step already
            // holds a result, the flag makes executeStep verify that result again instead of
            // calling the tool.
            val granted = withStep(aggregate, stepId) { withStepStatus(it, TaskStepStatus.READY).copy(approvalGranted = true) }
            audit.append(withStatus(granted, TaskStatus.RUNNING), TaskEventType.APPROVAL_GRANTED, "用户批准步骤「${step.title}」执行一次", stepId)
        }
        if (approved) launchRun(taskId, policy)
        return approved
    }

    /**
     * Runs a FAILED (or UNKNOWN) step again. Refused for tools with side effects or that are not
     * idempotent, and once the step has been retried [TaskEnginePolicy.maxRetries] times.
     */
    suspend fun retryStep(taskId: String, stepId: String, policy: TaskEnginePolicy): Boolean {
        if (!policy.enabled || jobs[taskId]?.isActive == true) return false
        var retried = false
        mutate(taskId) { aggregate ->
            val step = aggregate.steps.firstOrNull { it.id == stepId } ?: return@mutate aggregate
            if (step.status != TaskStepStatus.FAILED && step.status != TaskStepStatus.UNKNOWN) return@mutate aggregate
            // A step whose tool is no longer registered cannot be retried.
            val definition = tools.get(step.executorId)?.definition ?: return@mutate aggregate
            if (definition.hasSideEffects || !definition.idempotent) return@mutate aggregate
            // The first invocation is not a retry. For example, 3 stored invocations means 2
            // retries, which is refused when maxRetries is 2. A step with no invocations gives -1,
            // which is below any non-negative limit.
            val retries = aggregate.invocations.count { it.stepId == stepId } - 1
            if (retries >= policy.maxRetries) return@mutate aggregate
            val from = aggregate.task.status
            // manualRetry tells the state machine that this leaves a failed task through a user's
            // retry.
            if (!TaskStateMachine.canTransition(from, TaskStatus.READY, manualRetry = true)) return@mutate aggregate
            retried = true
            val reset = withStep(aggregate, stepId) {
                // Clears the result, the verification, the error and the approval, so the rerun
                // starts fresh and has to ask for approval again if the policy requires it.
                withStepStatus(it, TaskStepStatus.READY).copy(result = null, verification = null, errorCode = null, approvalGranted = false)
            }
            // The task is set to READY by copy, so the only checked transition here is READY to
            // RUNNING in the next line.
            val ready = reset.copy(task = reset.task.copy(status = TaskStatus.READY, result = null))
            audit.append(withStatus(ready, TaskStatus.RUNNING), TaskEventType.STEP_RETRIED, "用户手动重试步骤「${step.title}」", stepId)
        }
        if (retried) launchRun(taskId, policy)
        return retried
    }

    /**
     * The current step gets a cancellation signal. If it used a tool with side effects, its outcome
     * can't be confirmed: the step becomes UNKNOWN and the task PAUSED, never reported successful.
     */
    suspend fun cancel(taskId: String): Boolean {
        // Waits for the running loop to stop before rewriting state. Its in-flight mutate calls
        // run NonCancellable, so their writes land before this one.
        jobs[taskId]?.cancelAndJoin()
        pauseRequests -= taskId
        var cancelled = false
        mutate(taskId) { aggregate ->
            if (!TaskStateMachine.canTransition(aggregate.task.status, TaskStatus.CANCELLED)) return@mutate aggregate
            cancelled = true
            // After the join, a step still RUNNING or VERIFYING is the one the cancelled run left
            // in progress.
            val active = aggregate.steps.firstOrNull { it.status == TaskStepStatus.RUNNING || it.status == TaskStepStatus.VERIFYING }
            val activeTool = active?.let { tools.get(it.executorId)?.definition }
            // An unregistered tool counts as having side effects. Such a step becomes UNKNOWN and
            // the task PAUSED, set by copy, but cancelled stays true, so the call returns true
            // even though the task is not CANCELLED.
            if (active != null && (activeTool == null || activeTool.hasSideEffects || !activeTool.idempotent)) {
                val unknown = withStep(aggregate, active.id) { withStepStatus(it, TaskStepStatus.UNKNOWN).copy(errorCode = "Cancelled") }
                    .let { markInvocations(it, active.id, ToolInvocationStatus.UNKNOWN, "Cancelled") }
                    .let { it.copy(task = it.task.copy(status = TaskStatus.PAUSED)) }
                return@mutate audit.append(unknown, TaskEventType.STEP_UNKNOWN, "任务取消时步骤「${active.title}」的副作用结果无法确认，已暂停为不确定", active.id)
            }
            // Steps that may be cancelled are cancelled. VERIFYING steps that may not become
            // UNKNOWN, and finished steps keep their status.
            val steps = aggregate.steps.map { step ->
                when {
                    TaskStateMachine.canTransition(step.status, TaskStepStatus.CANCELLED) -> step.copy(status = TaskStepStatus.CANCELLED)
                    step.status == TaskStepStatus.VERIFYING -> step.copy(status = TaskStepStatus.UNKNOWN, errorCode = "Cancelled")
                    else -> step
                }
            }
            // Only the active step's still STARTED invocations are closed, here as CANCELLED
            // because its tool is idempotent and free of side effects.
            val withSteps = active?.let { markInvocations(aggregate, it.id, ToolInvocationStatus.CANCELLED, "Cancelled") } ?: aggregate
            audit.append(
                withSteps.copy(
                    steps = steps,
                    task = withSteps.task.copy(
                        status = TaskStatus.CANCELLED,
                        result = TaskResult(TaskConclusion.INCONCLUSIVE, "用户已取消任务", clock.nowMs()),
                    ),
                ),
                TaskEventType.TASK_CANCELLED,
                "用户取消任务",
            )
        }
        return cancelled
    }

    /** Removes SUCCEEDED, FAILED and CANCELLED tasks; active ones stay. */
    suspend fun clearFinished(): Int = mutex.withLock {
        withContext(NonCancellable) {
            // The repository's count is returned, and the in-memory list is filtered by the same
            // FINISHED set.
            val removed = repository.clearFinished()
            _tasks.value = _tasks.value.filter { it.task.status !in FINISHED }
            removed
        }
    }

    /**
     * A lock-free read of the last published snapshot.
     */
    private fun find(taskId: String): TaskAggregate? = _tasks.value.firstOrNull { it.task.id == taskId }

    private suspend fun store(aggregate: TaskAggregate) {
        mutex.withLock {
            withContext(NonCancellable) {
                repository.save(aggregate)
                publish(aggregate)
            }
        }
    }

    private fun publish(aggregate: TaskAggregate) {
        // Replaces any entry with the same id and re-sorts, so a new task takes its createdAtMs
        // place.
        _tasks.value = (_tasks.value.filter { it.task.id != aggregate.task.id } + aggregate)
            .sortedByDescending { it.task.createdAtMs }
    }

    /** Read-modify-write of one task under the lock; an unchanged result writes nothing. */
    private suspend fun mutate(taskId: String, change: (TaskAggregate) -> TaskAggregate): TaskAggregate? =
        mutex.withLock {
            withContext(NonCancellable) {
                // An unknown id returns null and writes nothing.
                val current = find(taskId) ?: return@withContext null
                val next = change(current)
                // Compared by data-class equality, so a lambda that returns its input, or an equal
                // copy, causes no save and no publish.
                if (next != current) {
                    repository.save(next)
                    publish(next)
                }
                next
            }
        }

    private fun launchRun(taskId: String, policy: TaskEnginePolicy) {
        // LAZY lets the job be put into jobs and given its completion handler before runTask runs
        // its first line.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                runTask(taskId, policy)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancel() stops the run and the stop is not recorded as an
                // engine fault.
                throw cancelled
            } catch (failure: Throwable) {
                // An engine fault ends the task instead of escaping the long-lived scope.
                mutate(taskId) { failTask(it, null, TaskConclusion.INCONCLUSIVE, "任务引擎内部错误：${failure.message ?: failure.javaClass.simpleName}") }
            }
        }
        jobs[taskId] = job
        job.invokeOnCompletion {
            // The two-argument remove only drops the entry if it is still this job.
            jobs.remove(taskId, job)
            pauseRequests -= taskId
            // Progress is cleared only when it belongs to this task.
            _progress.value?.let { progress -> if (progress.taskId == taskId) _progress.value = null }
        }
        job.start()
    }

    private suspend fun runTask(taskId: String, policy: TaskEnginePolicy) {
        // Computed once per launch, so each start, resume, approval or retry gets a fresh total
        // budget. For example, 60000 ms from that launch.
        val deadline = clock.nowMs() + policy.totalTimeoutMillis
        while (true) {
            // Re-read on every pass to pick up the last step's writes. Any status other than
            // RUNNING, such as WAITING_FOR_APPROVAL, PAUSED or FAILED, ends the loop.
            val aggregate = find(taskId) ?: return
            if (aggregate.task.status != TaskStatus.RUNNING) return
            // remove returns true only once, so each pause request takes effect one time.
            if (pauseRequests.remove(taskId)) {
                mutate(taskId) { audit.append(withStatus(it, TaskStatus.PAUSED), TaskEventType.TASK_PAUSED, "用户暂停任务") }
                return
            }
            val draft = TaskPlanDraft(
                aggregate.task.goal,
                aggregate.steps.map { TaskPlanStep(it.id, it.title, it.description, it.dependencies, it.executorId, it.input, it.verificationRuleIds) },
            )
            // The stored steps are validated again on every pass to get the dependency order. The
            // limit is the current step count, so the size limit cannot be what fails.
            val order = when (val validation = planner.validate(draft, aggregate.steps.size)) {
                is PlanValidation.Valid -> validation.order
                is PlanValidation.Invalid -> {
                    mutate(taskId) { failTask(it, null, TaskConclusion.FAILED, "计划无法执行：${validation.reason}") }
                    return
                }
            }
            val byId = aggregate.steps.associateBy { it.id }
            // The first not yet SUCCEEDED step in dependency order. For example, order a, b, c
            // with a succeeded picks b. A FAILED or UNKNOWN pick is then refused by executeStep as
            // IllegalStepState.
            val next = order.mapNotNull { byId[it] }.firstOrNull { it.status != TaskStepStatus.SUCCEEDED }
            if (next == null) {
                mutate(taskId) { complete(it) }
                return
            }
            // The remaining total budget also caps this step's timeout.
            val remaining = deadline - clock.nowMs()
            if (remaining <= 0) {
                mutate(taskId) { failTask(it, null, TaskConclusion.INCONCLUSIVE, "任务总耗时超过上限 ${policy.totalTimeoutMillis} ms") }
                return
            }
            // The index is 1-based for progress, so b at position 1 of 3 reports step 2 of 3. A
            // false result ends the loop.
            if (!executeStep(taskId, next, order.indexOf(next.id) + 1, order.size, policy, remaining)) return
        }
    }

    /** Runs one step to a verified result; returns whether the loop may go on to the next step. */
    private suspend fun executeStep(
        taskId: String,
        step: TaskStep,
        stepIndex: Int,
        totalSteps: Int,
        policy: TaskEnginePolicy,
        remainingMillis: Long,
    ): Boolean {
        val tool = tools.get(step.executorId)
        if (tool == null) {
            mutate(taskId) { failTask(it, step.id, TaskConclusion.FAILED, "步骤「${step.title}」使用的工具 ${step.executorId} 未注册", "ToolUnavailable") }
            return false
        }
        val definition = tool.definition
        // Only PLANNED or READY steps may run. Anything else here means the stored state does not
        // fit a run.
        when (step.status) {
            TaskStepStatus.PLANNED, TaskStepStatus.READY -> Unit
            else -> {
                mutate(taskId) { failTask(it, step.id, TaskConclusion.INCONCLUSIVE, "步骤「${step.title}」处于 ${step.status}，无法继续执行", "IllegalStepState") }
                return false
            }
        }
        // An approved step that already holds a tool result (approval was asked by verification)
        // is verified again from that result instead of running the tool a second time.
        val stored = step.result
        // This path adds no new invocation, so a stored result never counts as another attempt.
        if (stored != null && step.approvalGranted) {
            // The evidence list is empty because verifyStep looks up stored evidence through the
            // result's evidenceReferences.
            val execution = ToolExecutionResult(stored.output, stored.summary, emptyList(), stored.confirmedSuccess)
            mutate(taskId) { aggregate ->
                withStep(withStatus(aggregate, TaskStatus.VERIFYING), step.id) {
                    // Two checked moves, RUNNING then VERIFYING, let the state machine approve
                    // each hop. withStepStatus skips a hop when the step is already there.
                    withStepStatus(withStepStatus(it, TaskStepStatus.RUNNING), TaskStepStatus.VERIFYING)
                }
            }
            return verifyStep(taskId, step.id, definition, execution)
        }
        // The decision comes from the tool's definition, the policy and the step's approval flag.
        val decision = permissionChecker.check(definition, policy.authorizationPolicy, step.approvalGranted)
        if (!decision.allowed) {
            mutate(taskId) { aggregate ->
                if (decision.requiresApproval) {
                    // A PLANNED step passes through READY first, so both hops are checked.
                    val waiting = withStep(aggregate, step.id) { withStepStatus(withStepStatus(it, TaskStepStatus.READY), TaskStepStatus.WAITING_FOR_APPROVAL) }
                    audit.append(withStatus(waiting, TaskStatus.WAITING_FOR_APPROVAL), TaskEventType.APPROVAL_REQUESTED, "步骤「${step.title}」等待确认：${decision.reason}", step.id)
                } else {
                    failTask(aggregate, step.id, TaskConclusion.FAILED, "步骤「${step.title}」被权限策略拒绝：${decision.reason}", "PermissionDenied")
                }
            }
            // Both outcomes stop the loop. After approval, approveStep launches a new run.
            return false
        }
        val startedAtMs = clock.nowMs()
        // Counts earlier invocations of this step. The id joins the idempotency key and the
        // attempt, for example key:3 on the third run.
        val attempt = (find(taskId)?.invocations?.count { it.stepId == step.id } ?: 0) + 1
        val invocation = ToolInvocation(
            id = "${step.idempotencyKey}:$attempt",
            taskId = taskId,
            stepId = step.id,
            toolId = definition.id,
            status = ToolInvocationStatus.STARTED,
            idempotencyKey = step.idempotencyKey,
            startedAtMs = startedAtMs,
        )
        // The STARTED invocation is saved in the same write as the RUNNING step, so a process
        // death during the tool call leaves a record of the attempt.
        mutate(taskId) { aggregate ->
            val running = withStep(aggregate, step.id) { withStepStatus(withStepStatus(it, TaskStepStatus.READY), TaskStepStatus.RUNNING) }
            audit.append(running.copy(invocations = running.invocations + invocation), TaskEventType.STEP_STARTED, "开始步骤「${step.title}」（${definition.name}）", step.id)
        }
        _progress.value = TaskStepProgress(taskId, step.id, definition.id, step.title, definition.name, stepIndex, totalSteps)
        val context = object : ToolExecutionContext {
            override val taskId: String = taskId
            override val stepId: String = step.id
            // Keeps the step position but shows the tool's own message in place of its name.
            override fun reportProgress(update: ToolProgressUpdate) {
                _progress.value = TaskStepProgress(taskId, step.id, definition.id, step.title, update.message, stepIndex, totalSteps)
            }
        }
        // A tool timeout of 0 or less means no tool limit. For example, 30000, 0 and 12000 give
        // 12000 ms.
        val timeout = listOf(policy.stepTimeoutMillis, definition.timeoutMillis.takeIf { it > 0 } ?: Long.MAX_VALUE, remainingMillis).min()
        val execution = try {
            withTimeout(timeout) { tool.execute(step.input, context) }
        } catch (timeoutError: TimeoutCancellationException) {
            mutate(taskId) { aggregate ->
                if (definition.hasSideEffects || !definition.idempotent) {
                    unknownOutcome(aggregate, step, invocation.id, "步骤「${step.title}」超时（$timeout ms），副作用结果无法确认；已暂停，不会自动重试")
                } else {
                    failTask(markInvocation(aggregate, invocation.id, ToolInvocationStatus.FAILED, "StepTimeout"), step.id, TaskConclusion.FAILED, "步骤「${step.title}」执行超时（$timeout ms）", "StepTimeout")
                }
            }
            return false
        } catch (cancelled: CancellationException) {
            // A real cancellation is rethrown so that cancel() decides the final state.
            throw cancelled
        } catch (failure: Throwable) {
            // A class with no simple name, such as an anonymous one, falls back to ToolError.
            val code = failure.javaClass.simpleName.ifBlank { "ToolError" }
            mutate(taskId) { aggregate ->
                failTask(markInvocation(aggregate, invocation.id, ToolInvocationStatus.FAILED, code), step.id, TaskConclusion.FAILED, "步骤「${step.title}」执行失败：${failure.message ?: code}", code)
            }
            return false
        } finally {
            // Runs on every path, so no stale progress outlives the tool call.
            _progress.value = null
        }
        val nowMs = clock.nowMs()
        // Ids derive from the invocation, for example key:2:e1 for the first item. Summaries are
        // sanitized and cut to 600 characters, and all share one timestamp.
        val evidence = execution.evidence.mapIndexed { index, item ->
            EvidenceReference(
                id = "${invocation.id}:e${index + 1}",
                taskId = taskId,
                stepId = step.id,
                ruleId = item.ruleId,
                source = item.source,
                summary = TaskPrivacy.sanitize(item.summary).take(600),
                createdAtMs = nowMs,
            )
        }
        mutate(taskId) { aggregate ->
            val finished = markInvocation(aggregate, invocation.id, ToolInvocationStatus.SUCCEEDED, null)
            val verifying = withStep(finished.copy(evidence = finished.evidence + evidence), step.id) {
                withStepStatus(it, TaskStepStatus.VERIFYING).copy(
                    result = TaskStepResult(execution.output, TaskPrivacy.sanitize(execution.summary).take(600), evidence.map { e -> e.id }, execution.confirmedSuccess),
                )
            }
            // The task moves from RUNNING to VERIFYING while the result is checked.
            withStatus(verifying, TaskStatus.VERIFYING)
        }
        return verifyStep(taskId, step.id, definition, execution)
    }

    private suspend fun verifyStep(taskId: String, stepId: String, definition: ToolDefinition, execution: ToolExecutionResult): Boolean {
        var proceed = false
        mutate(taskId) { aggregate ->
            val step = aggregate.steps.first { it.id == stepId }
            // Evidence is selected through the stored result, so the fresh path and the re-verify
            // path read it the same way.
            val evidence = aggregate.evidence.filter { it.id in step.result?.evidenceReferences.orEmpty() }
            val verification = verifier.verify(taskId, step, definition, execution, evidence, step.approvalGranted, clock.nowMs())
            val checked = withStep(aggregate, stepId) { it.copy(verification = verification) }
            when (verification.status) {
                VerificationStatus.VERIFIED -> {
                    proceed = true
                    val succeeded = withStep(checked, stepId) { withStepStatus(it, TaskStepStatus.SUCCEEDED).copy(errorCode = null) }
                    val stable = succeeded.steps.filter { it.status == TaskStepStatus.SUCCEEDED }.map { it.id }
                    val withCheckpoint = succeeded.copy(
                        checkpoints = succeeded.checkpoints + TaskCheckpoint(
                            taskId = taskId,
                            resumeStepId = succeeded.steps.firstOrNull { it.status != TaskStepStatus.SUCCEEDED }?.id,
                            stableStepIds = stable,
                            reason = "步骤 ${step.id} 已通过本地验证",
                            createdAtMs = clock.nowMs(),
                        ),
                    )
                    // The task returns from VERIFYING to RUNNING, so the loop picks the next step.
                    audit.append(withStatus(withCheckpoint, TaskStatus.RUNNING), TaskEventType.STEP_SUCCEEDED, "步骤「${step.title}」已验证：${step.result?.summary.orEmpty()}", stepId)
                }
                VerificationStatus.REQUIRES_APPROVAL -> {
                    // The step keeps its result, so after approval executeStep verifies that
                    // result again without calling the tool.
                    val waiting = withStep(checked, stepId) { withStepStatus(it, TaskStepStatus.WAITING_FOR_APPROVAL) }
                    audit.append(
                        withStatus(withStatus(waiting, TaskStatus.RUNNING), TaskStatus.WAITING_FOR_APPROVAL),
                        TaskEventType.APPROVAL_REQUESTED,
                        "步骤「${step.title}」的结果需要用户确认",
                        stepId,
                    )
                }
                // INCONCLUSIVE and FAILED verification map to matching task conclusions and error
                // codes.
                VerificationStatus.FAILED, VerificationStatus.INCONCLUSIVE -> {
                    val conclusion = if (verification.status == VerificationStatus.INCONCLUSIVE) TaskConclusion.INCONCLUSIVE else TaskConclusion.FAILED
                    val code = if (verification.status == VerificationStatus.INCONCLUSIVE) "VerificationInconclusive" else "VerificationFailed"
                    failTask(checked, stepId, conclusion, "步骤「${step.title}」未通过验证：${verification.reason.orEmpty()}", code)
                }
            }
        }
        // Only VERIFIED lets runTask continue. Waiting for approval and failure both stop the
        // loop.
        return proceed
    }

    private fun complete(aggregate: TaskAggregate): TaskAggregate {
        // Steps without a result are left out of the summary, and the whole text is cut to 2,000
        // characters.
        val summaries = aggregate.steps.mapNotNull { step -> step.result?.summary?.let { "${step.title}：$it" } }
        val summary = "全部 ${aggregate.steps.size} 个步骤已通过本地验证。" + summaries.joinToString("；")
        val done = withStatus(aggregate, TaskStatus.SUCCEEDED).let {
            it.copy(task = it.task.copy(result = TaskResult(TaskConclusion.VERIFIED_SUCCESS, summary.take(2_000), clock.nowMs())))
        }
        return audit.append(done, TaskEventType.TASK_FINISHED, "任务完成：VERIFIED_SUCCESS")
    }

    /** Ends the task as FAILED; the step named by [stepId] (if any) becomes FAILED with [errorCode]. */
    private fun failTask(
        aggregate: TaskAggregate,
        stepId: String?,
        conclusion: TaskConclusion,
        message: String,
        errorCode: String? = null,
    ): TaskAggregate {
        val withFailedStep = if (stepId == null) aggregate else withStep(aggregate, stepId) { step ->
            val failed = if (TaskStateMachine.canTransition(step.status, TaskStepStatus.FAILED)) step.copy(status = TaskStepStatus.FAILED) else step
            failed.copy(errorCode = errorCode ?: failed.errorCode)
        }
        val status = aggregate.task.status
        // An already FAILED task gets its result replaced. A status that may not move to FAILED is
        // left as it is, though the events below are still logged.
        val task = if (status == TaskStatus.FAILED || TaskStateMachine.canTransition(status, TaskStatus.FAILED)) {
            withFailedStep.task.copy(status = TaskStatus.FAILED, result = TaskResult(conclusion, message, clock.nowMs()))
        } else {
            withFailedStep.task
        }
        val failedAggregate = audit.append(withFailedStep.copy(task = task), if (stepId != null) TaskEventType.STEP_FAILED else TaskEventType.TASK_FINISHED, message, stepId)
        // A step failure logs STEP_FAILED and then TASK_FINISHED. A failure with no step logs one
        // TASK_FINISHED.
        return if (stepId != null) audit.append(failedAggregate, TaskEventType.TASK_FINISHED, "任务结束：$conclusion") else failedAggregate
    }

    private fun unknownOutcome(aggregate: TaskAggregate, step: TaskStep, invocationId: String, message: String): TaskAggregate {
        // The invocation and the step both become UNKNOWN, so resume refuses the task until a
        // retry or a cancel settles it.
        val unknown = withStep(markInvocation(aggregate, invocationId, ToolInvocationStatus.UNKNOWN, "OutcomeUnknown"), step.id) {
            withStepStatus(it, TaskStepStatus.UNKNOWN).copy(errorCode = "OutcomeUnknown")
        }
        // The checkpoint names this step as where to resume and lists the steps that have
        // succeeded so far.
        val paused = withStatus(unknown, TaskStatus.PAUSED).let {
            it.copy(
                checkpoints = it.checkpoints + TaskCheckpoint(
                    taskId = it.task.id,
                    resumeStepId = step.id,
                    stableStepIds = it.steps.filter { s -> s.status == TaskStepStatus.SUCCEEDED }.map { s -> s.id },
                    reason = "执行结果不确定",
                    createdAtMs = clock.nowMs(),
                ),
            )
        }
        return audit.append(paused, TaskEventType.STEP_UNKNOWN, message, step.id)
    }

    private fun withStatus(aggregate: TaskAggregate, to: TaskStatus): TaskAggregate {
        // requireTaskTransition checks the move before any copy is made.
        TaskStateMachine.requireTaskTransition(aggregate.task.status, to)
        return aggregate.copy(task = aggregate.task.copy(status = to))
    }

    /** Moves a step to [to]; a step already there is left as it is. */
    private fun withStepStatus(step: TaskStep, to: TaskStepStatus): TaskStep {
        // Staying in the same status needs no check, so callers may request a status the step
        // already has.
        if (step.status == to) return step
        TaskStateMachine.requireStepTransition(step.status, to)
        return step.copy(status = to)
    }

    private fun withStep(aggregate: TaskAggregate, stepId: String, change: (TaskStep) -> TaskStep): TaskAggregate =
        aggregate.copy(steps = aggregate.steps.map { if (it.id == stepId) change(it) else it })

    private fun markInvocation(aggregate: TaskAggregate, invocationId: String, status: ToolInvocationStatus, errorCode: String?): TaskAggregate =
        aggregate.copy(
            invocations = aggregate.invocations.map {
                // Matches one invocation by id and stamps its finish time.
                if (it.id == invocationId) it.copy(status = status, errorCode = errorCode, finishedAtMs = clock.nowMs()) else it
            },
        )

    /** Marks the step's still STARTED invocations. */
    private fun markInvocations(aggregate: TaskAggregate, stepId: String, status: ToolInvocationStatus, errorCode: String): TaskAggregate =
        aggregate.copy(
            invocations = aggregate.invocations.map {
                // Invocations already closed keep their status and times.
                if (it.stepId == stepId && it.status == ToolInvocationStatus.STARTED) it.copy(status = status, errorCode = errorCode, finishedAtMs = clock.nowMs()) else it
            },
        )

    companion object {
        // Shared by load and clearFinished, so both treat the same three statuses as finished.
        private val FINISHED = setOf(TaskStatus.SUCCEEDED, TaskStatus.FAILED, TaskStatus.CANCELLED)
    }
}
