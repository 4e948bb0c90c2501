/*
 * Turns a planner's JSON text into a checked plan and then into a stored task aggregate.
 * parseAndValidate reads the JSON into a TaskPlanDraft, rejecting shape errors, and then hands the
 * draft to validate. validate checks ids, dependencies, parameters and verification rules against
 * each step's registered tool definition, then sorts the steps into dependency order and rejects
 * cycles. toAggregate builds a READY task from an accepted draft. Failures come back as readable
 * messages rather than exceptions.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue

// Null-safe access to the string content of a JSON value
internal fun JsonValue?.asString(): String? = this?.asString()

class TaskPlanner(private val tools: TaskToolRegistry) {
    // Exactly one side of the pair is non-null: the draft on success, or the reason on failure.
    fun parseAndValidate(json: String, maxSteps: Int): Pair<TaskPlanDraft?, String?> {
        // Parse exceptions and a root that is not an object both end up as the same message.
        val root = runCatching { JsonMini.parse(json).asObject()?.entries }.getOrNull()
            ?: return null to "规划输出不是有效 JSON 对象"
        val title = root["title"]?.asString()?.trim().orEmpty()
        // The steps array is read before the title is checked; if it is missing, any
        // clarifyingQuestion is passed on, cut to 500 characters.
        val stepValues = root["steps"]?.asArray()?.items ?: return null to (root["clarifyingQuestion"]?.asString()?.let {
            "需要补充信息：${it.take(500)}"
        } ?: "规划输出缺少 steps 数组")
        if (title.isBlank()) return null to "规划缺少任务名称"
        if (stepValues.isEmpty()) return null to (root["clarifyingQuestion"]?.asString()?.let { "需要补充信息：${it.take(500)}" } ?: "当前目标无法规划为可验证步骤")
        if (stepValues.size > maxSteps) return null to "计划包含 ${stepValues.size} 步，超过当前上限 $maxSteps"
        // The returns inside this inline lambda leave parseAndValidate itself, so the first bad
        // step ends parsing.
        val steps = stepValues.mapIndexed { index, value ->
            val obj = value.asObject()?.entries ?: return null to "第 ${index + 1} 步不是对象"
            val id = obj["id"]?.asString()?.trim().orEmpty()
            val stepTitle = obj["title"]?.asString()?.trim().orEmpty()
            val description = obj["description"]?.asString()?.trim().orEmpty()
            val executorId = obj["executorId"]?.asString()?.trim().orEmpty()
            // These messages use the zero-based index when the id is blank, while the object check
            // uses the one-based index: a bad third step reads "步骤 2" here but "第 3 步" above. An
            // empty [] or {} is accepted.
            val dependenciesArray = obj["dependsOn"]?.asArray()?.items ?: return null to "步骤 ${id.ifBlank { index.toString() }} 缺少 dependsOn 数组"
            val dependencies = dependenciesArray.map { it.asString()?.trim().orEmpty() }
            val inputObject = obj["input"]?.asObject()?.entries ?: return null to "步骤 ${id.ifBlank { index.toString() }} 缺少 input 对象"
            val input = linkedMapOf<String, String>()
            // Only strings, numbers and booleans are allowed; null, arrays and nested objects
            // reject the step. Each value is sanitized before it is stored.
            inputObject.forEach { (key, item) ->
                val scalar = when (item) {
                    is JsonValue.JString -> item.value
                    is JsonValue.JNumber -> item.value.toString()
                    is JsonValue.JBool -> item.value.toString()
                    else -> return null to "步骤 ${id.ifBlank { index.toString() }} 的参数 $key 必须是标量"
                }
                input[key] = TaskPrivacy.sanitize(scalar)
            }
            val verificationArray = obj["verificationRuleIds"]?.asArray()?.items ?: return null to "步骤 ${id.ifBlank { index.toString() }} 缺少 verificationRuleIds"
            val verificationRuleIds = verificationArray.map { it.asString()?.trim().orEmpty() }
            // Blank fields are checked only after the structural checks, so a step lacking both an
            // id and dependsOn reports the dependsOn error.
            if (id.isBlank() || stepTitle.isBlank() || description.isBlank() || executorId.isBlank()) return null to "第 ${index + 1} 步缺少 ID、标题、说明或执行器"
            TaskPlanStep(id, stepTitle, description, dependencies, executorId, input, verificationRuleIds)
        }
        val draft = TaskPlanDraft(title, steps)
        // The dependency order that validate computes is dropped here; only the draft is returned.
        return when (val validation = validate(draft, maxSteps)) {
            is PlanValidation.Valid -> draft to null
            is PlanValidation.Invalid -> null to validation.reason
        }
    }

    // Repeats the emptiness and size checks so that drafts not built by parseAndValidate are also
    // covered; steps are checked in list order.
    fun validate(draft: TaskPlanDraft, maxSteps: Int): PlanValidation {
        if (draft.steps.isEmpty()) return PlanValidation.Invalid("执行计划不能为空")
        if (draft.steps.size > maxSteps) return PlanValidation.Invalid("步骤数超过上限 $maxSteps")
        val ids = draft.steps.map { it.id }
        // Duplicate ids are rejected before associateBy, so byId never silently loses a step.
        if (ids.toSet().size != ids.size) return PlanValidation.Invalid("步骤 ID 重复")
        val byId = draft.steps.associateBy { it.id }
        for (step in draft.steps) {
            if (step.dependsOn.toSet().size != step.dependsOn.size) return PlanValidation.Invalid("步骤 ${step.id} 重复声明依赖")
            val missing = step.dependsOn.firstOrNull { it !in byId }
            if (missing != null) return PlanValidation.Invalid("步骤 ${step.id} 依赖不存在的步骤 $missing")
            if (step.id in step.dependsOn) return PlanValidation.Invalid("步骤 ${step.id} 不能依赖自身")
            val tool = tools.get(step.executorId) ?: return PlanValidation.Invalid("步骤 ${step.id} 使用未注册工具 ${step.executorId}")
            val definition = tool.definition
            val unknownParameter = step.input.keys.firstOrNull { it !in definition.parameters }
            if (unknownParameter != null) return PlanValidation.Invalid("工具 ${definition.name} 不接受参数 $unknownParameter")
            val missingParameter = definition.parameters.entries.firstOrNull { it.value.required && it.key !in step.input }
            if (missingParameter != null) return PlanValidation.Invalid("步骤 ${step.id} 缺少参数 ${missingParameter.key}")
            step.input.forEach { (key, value) ->
                val typeValid = when (definition.parameters.getValue(key).type) {
                    ParameterType.STRING -> true
                    // "1e3" passes; a value that parses to NaN or infinity is refused.
                    ParameterType.NUMBER -> value.toDoubleOrNull()?.isFinite() == true
                    ParameterType.BOOLEAN -> value.equals("true", true) || value.equals("false", true)
                }
                if (!typeValid) return PlanValidation.Invalid("步骤 ${step.id} 的参数 $key 类型无效")
                if (value.length > 20_000) return PlanValidation.Invalid("步骤 ${step.id} 的参数 $key 超过长度限制")
            }
            if (step.verificationRuleIds.isEmpty()) return PlanValidation.Invalid("步骤 ${step.id} 未声明验证规则")
            if (step.verificationRuleIds.toSet().size != step.verificationRuleIds.size) return PlanValidation.Invalid("步骤 ${step.id} 的验证规则重复")
            val unsupportedRule = step.verificationRuleIds.firstOrNull { it !in definition.verificationRuleIds }
            if (unsupportedRule != null) return PlanValidation.Invalid("工具 ${definition.name} 不支持验证规则 $unsupportedRule")
        }
        // Valid carries the step ids ordered so that each step comes after its dependencies.
        val order = topologicalOrder(draft.steps) ?: return PlanValidation.Invalid("计划存在循环依赖")
        return PlanValidation.Valid(order)
    }

    fun toAggregate(taskId: String, goal: String, createdAtMs: Long, draft: TaskPlanDraft, usage: TaskPlannerUsage): TaskAggregate {
        // The titles, descriptions and goal are sanitized and then cut to 120, 800 and 4,000
        // characters. Each idempotency key is unique within the task, because step ids are unique.
        val steps = draft.steps.map { step -> TaskStep(
            id = step.id,
            taskId = taskId,
            title = TaskPrivacy.sanitize(step.title).take(120),
            description = TaskPrivacy.sanitize(step.description).take(800),
            dependencies = step.dependsOn,
            input = step.input,
            executorId = step.executorId,
            verificationRuleIds = step.verificationRuleIds,
            idempotencyKey = "$taskId:${step.id}"
        ) }
        val task = Task(
            id = taskId,
            goal = TaskPrivacy.sanitize(goal).take(4_000),
            createdAtMs = createdAtMs,
            status = TaskStatus.READY,
            plannerModel = usage.model,
            plannerProfileId = usage.profileId,
            planVersion = PLAN_VERSION,
            promptTokens = usage.promptTokens,
            completionTokens = usage.completionTokens,
            plannerDurationMs = usage.durationMs,
            estimatedCostUsd = usage.estimatedCostUsd
        )
        // The checkpoint names the first step in list order, which need not be first in dependency
        // order.
        return TaskAggregate(
            task = task,
            steps = steps,
            events = listOf(TaskEvent(1, taskId, type = TaskEventType.PLAN_ACCEPTED, summary = TaskPrivacy.sanitize("已生成 ${steps.size} 步计划；规划模型 ${usage.model}；版本 $PLAN_VERSION"), occurredAtMs = createdAtMs)),
            checkpoints = listOf(TaskCheckpoint(taskId, steps.firstOrNull()?.id, emptyList(), "已完成计划校验", createdAtMs))
        )
    }

    // Depth-first search where visiting holds the ids on the current path; meeting one again means
    // a cycle. Ids are appended after their dependencies, so A dependsOn B gives [B, A]. getValue
    // is safe because validate has already confirmed that every dependency exists.
    private fun topologicalOrder(steps: List<TaskPlanStep>): List<String>? {
        val byId = steps.associateBy { it.id }
        val visiting = mutableSetOf<String>()
        val visited = mutableSetOf<String>()
        val order = mutableListOf<String>()
        fun visit(id: String): Boolean {
            if (id in visiting) return false
            if (id in visited) return true
            visiting += id
            for (dependency in byId.getValue(id).dependsOn) if (!visit(dependency)) return false
            visiting -= id
            visited += id
            order += id
            return true
        }
        // This return leaves topologicalOrder from inside the inline forEach.
        steps.forEach { if (!visit(it.id)) return null }
        return order
    }

    companion object { const val PLAN_VERSION = "verified-plan-v1" }
}
