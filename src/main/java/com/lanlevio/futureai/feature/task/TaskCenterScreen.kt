/*
 * Task centre screen: it lets the user turn a typed goal into a planned task, then drives that
 * task through the `TaskEngine`. It collects the engine's `tasks` and `progress` flows as Compose
 * state. It keeps the goal text, the selected task, a status message, a busy flag and two
 * pending-dialog values in local state. Every action launches on one remembered coroutine scope
 * and calls the engine or a helper (`planTask`, `pauseTask`, `resumeTask`, `retryStep`,
 * `approveStep`), passing setters so results can come back as a message. Approving a step and
 * cancelling a task both first park their target in state, and only the confirm button in the
 * resulting dialog acts. `TaskDetail` shows the steps of the one expanded task and offers only the
 * buttons its status allows.
 */
package com.lanlevio.futureai.feature.task

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.domain.task.TaskPlanResult
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.domain.task.TaskStep
import com.lanlevio.futureai.domain.task.TaskStepStatus
import com.lanlevio.futureai.feature.phone.PhoneOperationTicker
import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherCircularProgressIndicator
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LiquidObject
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText
import com.lanlevio.futureai.ui.theme.contentPanel
import kotlinx.coroutines.launch

/**
 * 任务中心：输入目标让模型规划，查看每一步的状态、结果与验证，并开始、暂停、继续、批准、重试或取消任务。
 * [onPlan] is the planning function the root builds (taskPlanFunction); [policy] comes from the
 * app preferences. Selecting a task shows its steps and the actions its state allows.
 */
@Composable
fun TaskCenterScreen(
    engine: TaskEngine,
    policy: TaskEnginePolicy,
    onPlan: suspend (goal: String, policy: TaskEnginePolicy) -> TaskPlanResult,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    val scope = rememberCoroutineScope()
    // Each emission from the engine recomposes the list, so status changes from running tasks show
    // without any manual refresh.
    val tasks by engine.tasks.collectAsState()
    val progress by engine.progress.collectAsState()
    var goal by remember { mutableStateOf("") }
    // Only one task can be expanded at a time; its id, not a copy of the task, is kept, so the
    // shown details follow the engine's latest state.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds the task and step captured when "review" was tapped; a non-null value is what opens
    // the approval dialog.
    var approving by remember { mutableStateOf<Pair<TaskAggregate, TaskStep>?>(null) }
    var cancelling by remember { mutableStateOf<TaskAggregate?>(null) }
    // Starts as a guess of 88 dp until the header reports its measured height; the list's top
    // spacer uses it.
    var headerHeight by remember { mutableStateOf(88.dp) }

    // These texts are resolved here in the composable body and passed down as plain strings,
    // because the launched coroutines that show them run outside composition.
    val taskPlanningFailedMessage = appText("任务规划失败，请检查模型设置后重试", "Task planning failed; check the model settings and try again")
    val planReadyMessage = appText("计划已通过校验，检查步骤后点击开始执行", "The plan passed validation; review the steps, then start")
    val taskModeDisabledMessage = appText("任务模式已在设置中关闭", "Task mode is turned off in settings")
    val approvalFailedMessage = appText("无法批准该步骤：任务状态已变化", "The step could not be approved; the task has changed")
    val uncertainResumeMessage = appText("有步骤的执行结果无法确认，不能自动继续；请检查后重试或取消", "A step's outcome is uncertain, so the task can't continue on its own; check it, then retry or cancel")
    val retryBlockedMessage = appText("该步骤不能重试：工具有副作用、不幂等或已达到重试上限", "This step can't be retried: its tool has side effects, is not idempotent, or the retry limit is reached")

    LiquidStage(
        modifier = modifier.fillMaxSize().systemBarsPadding(),
        header = {
            GatherPageHeader(
                title = appText("任务中心", "Task centre"),
                subtitle = appText("规划 · 执行 · 本地验证", "Plan · run · verify locally"),
                onBack = onBack,
                onHeightChanged = { headerHeight = it },
            )
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Leaves space at the top of the list equal to the header's current measured height.
            item { Spacer(Modifier.padding(top = headerHeight)) }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().contentPanel(ContinuousCornerShape(18.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GatherOutlinedTextField(
                        value = goal,
                        onValueChange = { goal = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(appText("任务目标", "Goal")) },
                        placeholder = { Text(appText("例如：计算 17 加 25 并核对结果", "For example: add 17 and 25 and check the result")) },
                        minLines = 2,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Planning is enabled only when no plan is in progress and the goal has
                        // non-blank text. `planTask` gets write access to the goal, selection,
                        // message and busy flag through these lambdas.
                        GatherButton(
                            onClick = {
                                scope.launch {
                                    planTask(
                                        goal = goal,
                                        setGoal = { goal = it },
                                        policy = policy,
                                        onPlan = onPlan,
                                        setSelectedId = { selectedId = it },
                                        setMessage = { message = it },
                                        setBusy = { busy = it },
                                        engine = engine,
                                        taskPlanningFailedMessage = taskPlanningFailedMessage,
                                        planReadyMessage = planReadyMessage,
                                        taskModeDisabledMessage = taskModeDisabledMessage,
                                    )
                                }
                            },
                            enabled = !busy && goal.isNotBlank(),
                        ) { Text(appText("规划任务", "Plan task")) }
                        // The spinner shows for as long as `busy` is true, which `planTask`
                        // controls through `setBusy`.
                        if (busy) GatherCircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        // A warning only; the plan button's `enabled` condition doesn't check
                        // `policy.enabled`.
                        if (!policy.enabled) Text(taskModeDisabledMessage, color = spec.warning, fontSize = 11.sp)
                    }
                }
            }
            // The latest message from any action shares one slot; each new one replaces the last.
            message?.let { text ->
                item { Text(text, color = spec.warning, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
            }
            // The ticker tells of phone operations; other tools finish too quickly to need it.
            progress?.takeIf { it.toolId.startsWith(PHONE_TOOL_PREFIX) }?.let { current ->
                item {
                    // Shows the engine's current step position and message while a phone tool
                    // runs.
                    PhoneOperationTicker(
                        stepTitle = current.stepTitle,
                        message = current.message,
                        stepIndex = current.stepIndex,
                        totalSteps = current.totalSteps,
                    )
                }
            }
            // The empty-state hint and the task items are exclusive in practice, because `items`
            // adds nothing for an empty list.
            if (tasks.isEmpty()) {
                item {
                    Text(
                        appText("还没有任务。输入目标并规划后，步骤会在这里逐一执行和验证。", "No tasks yet. Plan a goal and its steps will run and be verified here."),
                        color = spec.muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 20.dp, horizontal = 4.dp),
                    )
                }
            }
            // Keying by task id keeps each item's composition with its task when the engine
            // reorders or inserts tasks.
            items(tasks, key = { it.task.id }) { aggregate ->
                val selected = aggregate.task.id == selectedId
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the expanded task collapses it; tapping another moves the expansion
                    // there.
                    Column(Modifier.clickable { selectedId = if (selected) null else aggregate.task.id }) {
                        LiquidObject(
                            title = aggregate.task.goal,
                            subtitle = aggregate.task.result?.summary
                                ?: appText("${aggregate.steps.size} 个步骤", "${aggregate.steps.size} steps"),
                            status = taskStatusLabel(aggregate.task.status),
                            color = taskStatusColor(aggregate.task.status),
                        )
                    }
                    if (selected) {
                        // Start, pause, resume and retry launch straight away. Review and cancel
                        // only set dialog state, so nothing is sent to the engine until the user
                        // confirms.
                        TaskDetail(
                            aggregate = aggregate,
                            onStart = { scope.launch { engine.start(aggregate.task.id, policy) } },
                            onPause = { scope.launch { pauseTask(engine, aggregate) } },
                            onResume = { scope.launch { resumeTask(engine, aggregate, policy, { message = it }, uncertainResumeMessage) } },
                            onReview = { step -> approving = aggregate to step },
                            onRetry = { step -> scope.launch { retryStep(engine, aggregate, step, policy, { message = it }, retryBlockedMessage) } },
                            onCancel = { cancelling = aggregate },
                        )
                    }
                }
            }
            item { Spacer(Modifier.padding(bottom = 24.dp)) }
        }
    }

    // Shows the step's title, description, tool id and each input as "key = value" so the user
    // sees exactly what will run.
    approving?.let { (aggregate, step) ->
        GatherAlertDialog(
            onDismissRequest = { approving = null },
            title = { Text(appText("确认工具调用", "Approve tool call")) },
            text = {
                Text(
                    "${step.title}\n${step.description}\n${appText("工具", "Tool")}：${step.executorId}\n" +
                        step.input.entries.joinToString("\n") { "${it.key} = ${it.value}" },
                )
            },
            confirmButton = {
                GatherButton(onClick = {
                    approving = null
                    scope.launch { approveStep(engine, aggregate.task.id, step.id, policy, { message = it }, approvalFailedMessage) }
                }) { Text(appText("批准这一次", "Approve once")) }
            },
            dismissButton = {
                GatherTextButton(onClick = { approving = null }) { Text(appText("暂不批准", "Not now")) }
            },
        )
    }

    // The dialog text says that an uncertain side effect leaves the task paused as inconclusive
    // rather than reported as a success.
    cancelling?.let { aggregate ->
        GatherAlertDialog(
            onDismissRequest = { cancelling = null },
            title = { Text(appText("取消这个任务？", "Cancel this task?")) },
            text = { Text(appText("当前步骤会收到取消信号；若工具副作用结果无法确认，任务会暂停为“不确定”，不会报告成功。", "The current step will receive a cancellation signal. If a tool's side effect cannot be confirmed, the task pauses as inconclusive and will not be reported as successful.")) },
            confirmButton = {
                GatherButton(onClick = {
                    cancelling = null
                    scope.launch { engine.cancel(aggregate.task.id) }
                }) { Text(appText("确认取消", "Cancel task")) }
            },
            dismissButton = {
                GatherTextButton(onClick = { cancelling = null }) { Text(appText("继续任务", "Keep task")) }
            },
        )
    }
}

/** Steps of the selected task and the actions its state allows. */
@Composable
private fun TaskDetail(
    aggregate: TaskAggregate,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onReview: (TaskStep) -> Unit,
    onRetry: (TaskStep) -> Unit,
    onCancel: () -> Unit,
) {
    // The status is read once per recomposition and drives both the step buttons and the action
    // row.
    val spec = LocalLiquidSpec.current
    val status = aggregate.task.status
    Column(
        modifier = Modifier.fillMaxWidth().contentPanel(ContinuousCornerShape(18.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        aggregate.task.plannerModel?.let {
            Text(appText("规划模型：$it", "Planner: $it"), color = spec.muted, fontSize = 11.sp)
        }
        // Steps are numbered from 1 for display; `index` itself is zero-based.
        aggregate.steps.forEachIndexed { index, step ->
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${index + 1}. ${step.title}", color = spec.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    Text(stepStatusLabel(step.status), color = stepStatusColor(step.status), fontSize = 11.sp)
                }
                // Shows the tool id and its inputs as "key=value" pairs joined by commas, cut at
                // two lines.
                Text("${step.executorId} · ${step.input.entries.joinToString { "${it.key}=${it.value}" }}", color = spec.muted, fontSize = 11.sp, maxLines = 2)
                step.result?.let { Text(it.summary, color = spec.text, fontSize = 12.sp) }
                step.verification?.reason?.let { Text(it, color = spec.warning, fontSize = 11.sp) }
                // The approve button needs both the step and the whole task to be waiting for
                // approval, so a step left waiting under a paused or cancelled task offers no
                // approval.
                if (step.status == TaskStepStatus.WAITING_FOR_APPROVAL && status == TaskStatus.WAITING_FOR_APPROVAL) {
                    GatherButton(onClick = { onReview(step) }) { Text(appText("检查并确认此步骤", "Review and approve step")) }
                }
                // Retry is offered for failed or uncertain steps whatever the task status;
                // `retryStep` decides whether it is allowed and reports a refusal through the
                // message slot.
                if (step.status == TaskStepStatus.FAILED || step.status == TaskStepStatus.UNKNOWN) {
                    GatherTextButton(onClick = { onRetry(step) }) { Text(appText("安全条件允许时手动重试", "Retry manually when safety checks allow")) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only ready, running or verifying, and paused tasks get a primary button; created,
            // planning, waiting-for-approval and finished tasks get none here.
            when (status) {
                TaskStatus.READY -> GatherButton(onClick = onStart) { Text(appText("开始执行", "Start")) }
                TaskStatus.RUNNING, TaskStatus.VERIFYING -> GatherButton(onClick = onPause) { Text(appText("暂停", "Pause")) }
                TaskStatus.PAUSED -> GatherButton(onClick = onResume) { Text(appText("继续", "Resume")) }
                else -> Unit
            }
            // Cancel is offered for every status except the three terminal ones, including a task
            // that is waiting for approval.
            if (status !in setOf(TaskStatus.SUCCEEDED, TaskStatus.FAILED, TaskStatus.CANCELLED)) {
                GatherTextButton(onClick = onCancel) { Text(appText("取消", "Cancel")) }
            }
        }
    }
}

/**
 * Progress entries whose tool id starts with this prefix get the phone operation ticker; others
 * show no progress row.
 */
private const val PHONE_TOOL_PREFIX = "local.phone."

/**
 * The `when` has no `else`, so adding a `TaskStatus` value fails compilation here until it gets a
 * label.
 */
@Composable
private fun taskStatusLabel(status: TaskStatus): String = when (status) {
    TaskStatus.CREATED -> appText("已创建", "Created")
    TaskStatus.PLANNING -> appText("规划中", "Planning")
    TaskStatus.READY -> appText("待开始", "Ready")
    TaskStatus.RUNNING -> appText("执行中", "Running")
    TaskStatus.WAITING_FOR_APPROVAL -> appText("待确认", "Needs approval")
    TaskStatus.VERIFYING -> appText("验证中", "Verifying")
    TaskStatus.PAUSED -> appText("已暂停", "Paused")
    TaskStatus.FAILED -> appText("失败", "Failed")
    TaskStatus.SUCCEEDED -> appText("已验证完成", "Verified")
    TaskStatus.CANCELLED -> appText("已取消", "Cancelled")
}

/**
 * Exhaustive like the task labels; `UNKNOWN` is shown as "Uncertain", matching the steps that
 * offer a manual retry.
 */
@Composable
private fun stepStatusLabel(status: TaskStepStatus): String = when (status) {
    TaskStepStatus.PLANNED -> appText("已计划", "Planned")
    TaskStepStatus.READY -> appText("就绪", "Ready")
    TaskStepStatus.RUNNING -> appText("执行中", "Running")
    TaskStepStatus.WAITING_FOR_APPROVAL -> appText("待确认", "Needs approval")
    TaskStepStatus.VERIFYING -> appText("验证中", "Verifying")
    TaskStepStatus.FAILED -> appText("失败", "Failed")
    TaskStepStatus.UNKNOWN -> appText("结果不确定", "Uncertain")
    TaskStepStatus.SUCCEEDED -> appText("已验证", "Verified")
    TaskStepStatus.CANCELLED -> appText("已取消", "Cancelled")
}

/**
 * Waiting-for-approval and paused share the warning colour, since both need the user to act before
 * the task goes on.
 */
@Composable
private fun taskStatusColor(status: TaskStatus): Color {
    val spec = LocalLiquidSpec.current
    return when (status) {
        TaskStatus.SUCCEEDED -> spec.success
        TaskStatus.FAILED -> spec.danger
        TaskStatus.WAITING_FOR_APPROVAL, TaskStatus.PAUSED -> spec.warning
        TaskStatus.RUNNING, TaskStatus.VERIFYING, TaskStatus.PLANNING -> spec.accent
        TaskStatus.READY, TaskStatus.CREATED -> spec.cyan
        TaskStatus.CANCELLED -> spec.muted
    }
}

/**
 * `UNKNOWN` shares the warning colour with waiting-for-approval, setting it apart from a plain
 * failure shown in the danger colour.
 */
@Composable
private fun stepStatusColor(status: TaskStepStatus): Color {
    val spec = LocalLiquidSpec.current
    return when (status) {
        TaskStepStatus.SUCCEEDED -> spec.success
        TaskStepStatus.FAILED -> spec.danger
        TaskStepStatus.WAITING_FOR_APPROVAL, TaskStepStatus.UNKNOWN -> spec.warning
        TaskStepStatus.RUNNING, TaskStepStatus.VERIFYING -> spec.accent
        TaskStepStatus.PLANNED, TaskStepStatus.READY -> spec.cyan
        TaskStepStatus.CANCELLED -> spec.muted
    }
}
