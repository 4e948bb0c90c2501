/*
 * Builds the JSON for one task aggregate by hand and parses it back; FileTaskRepository uses it
 * for every entry in its tasks array. aggregate writes the task and then arrays of steps, events,
 * checkpoints, invocations and evidence, each produced by its own encoder, and decodeAggregate
 * reverses this with one decoder per kind. Encoders write a key for every field, with nullable
 * values as the literal null. Decoders go through str, long, strings and enumOr, so a missing or
 * wrongly typed value turns into a default instead of an exception.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.task.EvidenceReference
import com.lanlevio.futureai.domain.task.Task
import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskCheckpoint
import com.lanlevio.futureai.domain.task.TaskConclusion
import com.lanlevio.futureai.domain.task.TaskEvent
import com.lanlevio.futureai.domain.task.TaskEventType
import com.lanlevio.futureai.domain.task.TaskResult
import com.lanlevio.futureai.domain.task.TaskStatus
import com.lanlevio.futureai.domain.task.TaskStep
import com.lanlevio.futureai.domain.task.TaskStepResult
import com.lanlevio.futureai.domain.task.TaskStepStatus
import com.lanlevio.futureai.domain.task.ToolInvocation
import com.lanlevio.futureai.domain.task.ToolInvocationStatus
import com.lanlevio.futureai.domain.task.VerificationResult
import com.lanlevio.futureai.domain.task.VerificationStatus

/**
 * JSON form of a [TaskAggregate] for the task store. Encoding writes every field; decoding is
 * lenient: unknown enum names and missing fields fall back to safe defaults, and an entry that has
 * no id is dropped.
 */
class TaskCodec {
    /**
     * Public so that every encoder shares one quoting rule; all string values, including map keys,
     * pass through JsonMini.quote.
     */
    fun q(text: String): String = JsonMini.quote(text)

    /**
     * Key order is fixed, but decoding looks values up by key, so the order does not matter when
     * reading back.
     */
    fun aggregate(aggregate: TaskAggregate): String = buildString {
        append("{\"task\":").append(task(aggregate.task))
        append(",\"steps\":[").append(aggregate.steps.joinToString(",") { step(it) }).append(']')
        append(",\"events\":[").append(aggregate.events.joinToString(",") { event(it) }).append(']')
        append(",\"checkpoints\":[").append(aggregate.checkpoints.joinToString(",") { checkpoint(it) }).append(']')
        append(",\"invocations\":[").append(aggregate.invocations.joinToString(",") { invocation(it) }).append(']')
        append(",\"evidence\":[").append(aggregate.evidence.joinToString(",") { evidence(it) }).append(']')
        append('}')
    }

    fun task(task: Task): String = buildString {
        append("{\"id\":").append(q(task.id))
        append(",\"goal\":").append(q(task.goal))
        append(",\"createdAtMs\":").append(task.createdAtMs)
        append(",\"status\":").append(q(task.status.name))
        append(",\"plannerModel\":").append(nullable(task.plannerModel))
        append(",\"plannerProfileId\":").append(nullable(task.plannerProfileId))
        append(",\"planVersion\":").append(q(task.planVersion))
        // Nullable numbers fall back to the text null through append(Any), so the field is present
        // in every document.
        append(",\"promptTokens\":").append(task.promptTokens ?: "null")
        append(",\"completionTokens\":").append(task.completionTokens ?: "null")
        append(",\"plannerDurationMs\":").append(task.plannerDurationMs ?: "null")
        // NaN and infinities are not JSON numbers, so a non-finite cost is stored as null and
        // decodes back as null.
        append(",\"estimatedCostUsd\":").append(task.estimatedCostUsd?.takeIf { it.isFinite() } ?: "null")
        append(",\"result\":")
        val result = task.result
        // Written as null when absent; when present, the three result fields are nested in their
        // own object.
        if (result == null) append("null") else {
            append("{\"conclusion\":").append(q(result.conclusion.name))
            append(",\"summary\":").append(q(result.summary))
            append(",\"completedAtMs\":").append(result.completedAtMs).append('}')
        }
        append('}')
    }

    fun step(step: TaskStep): String = buildString {
        append("{\"id\":").append(q(step.id))
        append(",\"taskId\":").append(q(step.taskId))
        append(",\"title\":").append(q(step.title))
        append(",\"description\":").append(q(step.description))
        append(",\"dependencies\":").append(strings(step.dependencies))
        // Input values are always written as quoted strings; decodeStep reads them with asString,
        // so a non-string value would come back empty.
        append(",\"input\":{").append(step.input.entries.joinToString(",") { "${q(it.key)}:${q(it.value)}" }).append('}')
        append(",\"executorId\":").append(q(step.executorId))
        append(",\"verificationRuleIds\":").append(strings(step.verificationRuleIds))
        append(",\"idempotencyKey\":").append(q(step.idempotencyKey))
        append(",\"status\":").append(q(step.status.name))
        append(",\"result\":")
        val result = step.result
        if (result == null) append("null") else {
            append("{\"output\":").append(q(result.output))
            append(",\"summary\":").append(q(result.summary))
            append(",\"evidenceReferences\":").append(strings(result.evidenceReferences))
            append(",\"confirmedSuccess\":").append(result.confirmedSuccess).append('}')
        }
        append(",\"verification\":")
        val verification = step.verification
        if (verification == null) append("null") else {
            append("{\"taskId\":").append(q(verification.taskId))
            append(",\"stepId\":").append(q(verification.stepId))
            append(",\"status\":").append(q(verification.status.name))
            append(",\"ruleId\":").append(q(verification.ruleId))
            append(",\"evidenceIds\":").append(strings(verification.evidenceIds))
            append(",\"reason\":").append(nullable(verification.reason))
            append(",\"createdAtMs\":").append(verification.createdAtMs).append('}')
        }
        // approvalGranted is written as a bare boolean; decodeStep reads anything else as false.
        append(",\"approvalGranted\":").append(step.approvalGranted)
        append(",\"errorCode\":").append(nullable(step.errorCode))
        append('}')
    }

    /**
     * Events carry no id; decodeEvent decides whether to keep one by its type instead.
     */
    fun event(event: TaskEvent): String =
        "{\"sequence\":${event.sequence},\"taskId\":${q(event.taskId)},\"stepId\":${nullable(event.stepId)}," +
            "\"type\":${q(event.type.name)},\"summary\":${q(event.summary)},\"occurredAtMs\":${event.occurredAtMs}}"

    fun checkpoint(checkpoint: TaskCheckpoint): String =
        "{\"taskId\":${q(checkpoint.taskId)},\"resumeStepId\":${nullable(checkpoint.resumeStepId)}," +
            "\"stableStepIds\":${strings(checkpoint.stableStepIds)},\"reason\":${q(checkpoint.reason)},\"createdAtMs\":${checkpoint.createdAtMs}}"

    /**
     * A null finishedAtMs is written as the literal null, and long reads it back as null.
     */
    fun invocation(invocation: ToolInvocation): String =
        "{\"id\":${q(invocation.id)},\"taskId\":${q(invocation.taskId)},\"stepId\":${q(invocation.stepId)}," +
            "\"toolId\":${q(invocation.toolId)},\"status\":${q(invocation.status.name)},\"idempotencyKey\":${q(invocation.idempotencyKey)}," +
            "\"startedAtMs\":${invocation.startedAtMs},\"finishedAtMs\":${invocation.finishedAtMs ?: "null"},\"errorCode\":${nullable(invocation.errorCode)}}"

    fun evidence(evidence: EvidenceReference): String =
        "{\"id\":${q(evidence.id)},\"taskId\":${q(evidence.taskId)},\"stepId\":${q(evidence.stepId)},\"ruleId\":${q(evidence.ruleId)}," +
            "\"source\":${q(evidence.source)},\"summary\":${q(evidence.summary)},\"createdAtMs\":${evidence.createdAtMs}}"

    /** Null when the value is no object or its task has no id. */
    fun decodeAggregate(value: JsonValue): TaskAggregate? {
        // A task object with a non-blank id is the only hard requirement; every list is optional,
        // and a missing one decodes as empty.
        val o = value.asObject() ?: return null
        val task = decodeTask(o["task"]) ?: return null
        return TaskAggregate(
            task = task,
            steps = objects(o["steps"]).mapNotNull { decodeStep(it) },
            events = objects(o["events"]).mapNotNull { decodeEvent(it) },
            checkpoints = objects(o["checkpoints"]).map { c ->
                TaskCheckpoint(
                    taskId = c.str("taskId"),
                    resumeStepId = c["resumeStepId"]?.asString(),
                    stableStepIds = c.strings("stableStepIds"),
                    reason = c.str("reason"),
                    createdAtMs = c.long("createdAtMs") ?: 0L,
                )
            },
            invocations = objects(o["invocations"]).mapNotNull { i ->
                val id = i.str("id").ifBlank { return@mapNotNull null }
                ToolInvocation(
                    id = id,
                    taskId = i.str("taskId"),
                    stepId = i.str("stepId"),
                    toolId = i.str("toolId"),
                    // An unreadable status can't be trusted as finished.
                    status = enumOr(i["status"]?.asString(), ToolInvocationStatus.UNKNOWN),
                    idempotencyKey = i.str("idempotencyKey"),
                    startedAtMs = i.long("startedAtMs") ?: 0L,
                    finishedAtMs = i.long("finishedAtMs"),
                    errorCode = i["errorCode"]?.asString(),
                )
            },
            evidence = objects(o["evidence"]).mapNotNull { e ->
                val id = e.str("id").ifBlank { return@mapNotNull null }
                // Arguments are passed positionally, in the same order in which evidence writes
                // its keys.
                EvidenceReference(id, e.str("taskId"), e.str("stepId"), e.str("ruleId"), e.str("source"), e.str("summary"), e.long("createdAtMs") ?: 0L)
            },
        )
    }

    private fun decodeTask(value: JsonValue?): Task? {
        val o = value?.asObject() ?: return null
        // A blank or missing id rejects the task, and with it the whole aggregate.
        val id = o.str("id").ifBlank { return null }
        val result = o["result"]?.asObject()?.let { r ->
            TaskResult(
                conclusion = enumOr(r["conclusion"]?.asString(), TaskConclusion.INCONCLUSIVE),
                summary = r.str("summary"),
                completedAtMs = r.long("completedAtMs") ?: 0L,
            )
        }
        return Task(
            id = id,
            goal = o.str("goal"),
            createdAtMs = o.long("createdAtMs") ?: 0L,
            // An unreadable status is treated as paused so recovery looks at it before anything runs.
            status = enumOr(o["status"]?.asString(), TaskStatus.PAUSED),
            plannerModel = o["plannerModel"]?.asString(),
            plannerProfileId = o["plannerProfileId"]?.asString(),
            planVersion = o.str("planVersion"),
            promptTokens = o.long("promptTokens")?.toInt(),
            completionTokens = o.long("completionTokens")?.toInt(),
            plannerDurationMs = o.long("plannerDurationMs"),
            estimatedCostUsd = (o["estimatedCostUsd"] as? JsonValue.JNumber)?.value,
            result = result,
        )
    }

    private fun decodeStep(o: JsonValue.JObject): TaskStep? {
        val id = o.str("id").ifBlank { return null }
        val result = o["result"]?.asObject()?.let { r ->
            TaskStepResult(
                output = r.str("output"),
                summary = r.str("summary"),
                evidenceReferences = r.strings("evidenceReferences"),
                confirmedSuccess = (r["confirmedSuccess"] as? JsonValue.JBool)?.value ?: false,
            )
        }
        // An unknown verification status reads as INCONCLUSIVE, and a missing createdAtMs as 0.
        val verification = o["verification"]?.asObject()?.let { v ->
            VerificationResult(
                taskId = v.str("taskId"),
                stepId = v.str("stepId"),
                status = enumOr(v["status"]?.asString(), VerificationStatus.INCONCLUSIVE),
                ruleId = v.str("ruleId"),
                evidenceIds = v.strings("evidenceIds"),
                reason = v["reason"]?.asString(),
                createdAtMs = v.long("createdAtMs") ?: 0L,
            )
        }
        // An unknown step status becomes UNKNOWN, and a missing approvalGranted or
        // confirmedSuccess becomes false.
        return TaskStep(
            id = id,
            taskId = o.str("taskId"),
            title = o.str("title"),
            description = o.str("description"),
            dependencies = o.strings("dependencies"),
            input = o["input"]?.asObject()?.entries.orEmpty().mapValues { it.value.asString().orEmpty() },
            executorId = o.str("executorId"),
            verificationRuleIds = o.strings("verificationRuleIds"),
            idempotencyKey = o.str("idempotencyKey"),
            status = enumOr(o["status"]?.asString(), TaskStepStatus.UNKNOWN),
            result = result,
            verification = verification,
            approvalGranted = (o["approvalGranted"] as? JsonValue.JBool)?.value ?: false,
            errorCode = o["errorCode"]?.asString(),
        )
    }

    private fun decodeEvent(o: JsonValue.JObject): TaskEvent? {
        // The type is matched by exact enum name; an event whose type is missing or unrecognised
        // is discarded rather than given a default.
        val type = TaskEventType.entries.firstOrNull { it.name == o["type"]?.asString() } ?: return null
        return TaskEvent(
            sequence = o.long("sequence") ?: 0L,
            taskId = o.str("taskId"),
            stepId = o["stepId"]?.asString(),
            type = type,
            summary = o.str("summary"),
            occurredAtMs = o.long("occurredAtMs") ?: 0L,
        )
    }

    /**
     * Used for optional strings, so absence is stored as JSON null rather than as an empty quoted
     * string.
     */
    private fun nullable(text: String?): String = text?.let { q(it) } ?: "null"

    /**
     * Always produces a bracketed array, and [] for an empty list.
     */
    private fun strings(values: List<String>): String = values.joinToString(",", "[", "]") { q(it) }

    /**
     * Missing arrays and non-object items both fall away, so the decoders only ever see objects.
     */
    private fun objects(value: JsonValue?): List<JsonValue.JObject> = value?.asArray()?.items.orEmpty().mapNotNull { it.asObject() }

    /**
     * Missing or non-string values read as an empty string; the ifBlank checks on ids rely on
     * this.
     */
    private fun JsonValue.JObject.str(key: String): String = this[key]?.asString().orEmpty()

    /**
     * Truncates fractional values toward zero, so 12.9 gives 12; only JSON numbers are accepted.
     */
    private fun JsonValue.JObject.long(key: String): Long? = (this[key] as? JsonValue.JNumber)?.value?.toLong()

    /**
     * Non-string items are skipped, and the strings around them are kept.
     */
    private fun JsonValue.JObject.strings(key: String): List<String> = this[key]?.asArray()?.items.orEmpty().mapNotNull { it.asString() }

    /**
     * Matching is exact and case-sensitive: "SUCCEEDED" resolves, while "succeeded" or a null raw
     * value gives the fallback.
     */
    private inline fun <reified T : Enum<T>> enumOr(raw: String?, fallback: T): T =
        enumValues<T>().firstOrNull { it.name == raw } ?: fallback
}
