/*
 * Turns a goal into a plan request for one provider model and reports the reply and its cost.
 * requestPlan builds a system prompt with plannerInstructions, streams a single reply, records
 * usage, and then either throws on failure or cuts the reply down to its outer JSON object with
 * jsonObjectText. Prices per million tokens are optional; without both of them, or without
 * reported usage, no cost is computed.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.task.TaskPlanResponse
import com.lanlevio.futureai.domain.task.TaskPlanSource
import com.lanlevio.futureai.domain.task.TaskPlanner
import com.lanlevio.futureai.domain.task.TaskPlannerUsage
import com.lanlevio.futureai.domain.task.ToolDefinition
import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.domain.usage.UsageRepository
import java.util.concurrent.atomic.AtomicReference

/**
 * 用选中的模型生成任务计划：系统消息给出 JSON 格式、工具目录与步数上限，用户消息是目标。
 * 返回模型回复中的 JSON 对象文本（交给 TaskPlanner 校验）和本次用量；每次请求都记入用量账本。
 */
class AiTaskPlanSource(
    private val provider: AiProvider,
    private val providerProfileId: String,
    private val providerName: String,
    private val model: String,
    private val inputUsdPerMillion: Double?,
    private val outputUsdPerMillion: Double?,
    private val usageRepository: UsageRepository,
) : TaskPlanSource {
    override suspend fun requestPlan(
        taskId: String,
        goal: String,
        tools: List<ToolDefinition>,
        maxSteps: Int,
    ): TaskPlanResponse {
        // Passed to UsageRecorder as the onUsage callback and read after the stream returns; a
        // null here leaves the token fields and the cost null.
        val usage = AtomicReference<AiTokenUsage?>(null)
        val messages = listOf(
            ChatMessage(MessageRole.SYSTEM, plannerInstructions(tools, maxSteps)),
            ChatMessage(MessageRole.USER, "任务目标：\n$goal"),
        )
        val startedAt = System.currentTimeMillis()
        // onDelta ignores the streamed pieces; only the final result text is used.
        val result = provider.streamWithUsage(messages, onDelta = {}, onUsage = UsageRecorder(usage))
        val durationMs = System.currentTimeMillis() - startedAt
        val tokens = usage.get()
        // The record is appended before the failure check, so failed requests are logged too, with
        // errorType set to the simple name of the error's class.
        usageRepository.append(
            UsageRecord(
                profileId = providerProfileId,
                providerName = providerName,
                model = model,
                durationMs = durationMs,
                errorType = (result as? AppResult.Failure)?.error?.let { it::class.simpleName },
                promptTokens = tokens?.promptTokens,
                completionTokens = tokens?.completionTokens,
                taskId = taskId,
            ),
        )
        val text = when (result) {
            is AppResult.Success -> result.data
            is AppResult.Failure -> throw IllegalStateException(result.error.message ?: "规划请求失败")
        }
        // Example: 1,200 prompt tokens at 3.0 and 400 completion tokens at 15.0 USD per million
        // give (3,600 + 6,000) / 1,000,000 = 0.0096 USD.
        val cost = if (tokens != null && inputUsdPerMillion != null && outputUsdPerMillion != null) {
            (tokens.promptTokens * inputUsdPerMillion + tokens.completionTokens * outputUsdPerMillion) / 1_000_000.0
        } else {
            null
        }
        return TaskPlanResponse(
            json = jsonObjectText(text),
            usage = TaskPlannerUsage(model, providerProfileId, tokens?.promptTokens, tokens?.completionTokens, durationMs, cost),
        )
    }

    /** The outermost {...} of the reply, so a fenced or prefaced answer still parses. */
    private fun jsonObjectText(reply: String): String {
        val start = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        // Example: "Plan: {...} Done." yields only the {...} part; a reply without a brace pair is
        // returned trimmed.
        return if (start >= 0 && end > start) reply.substring(start, end + 1) else reply.trim()
    }

    private fun plannerInstructions(tools: List<ToolDefinition>, maxSteps: Int): String = buildString {
        appendLine("你是任务规划器。把用户目标拆成可由下列本地工具执行、并能用本地规则验证的步骤。")
        appendLine("只输出一个 JSON 对象，不要输出其他文字。输出格式版本：${TaskPlanner.PLAN_VERSION}")
        appendLine(
            """格式：{"title":"任务名称","steps":[{"id":"s1","title":"步骤标题","description":"步骤说明","dependsOn":[],""" +
                """"executorId":"工具 ID","input":{"参数名":"字符串、数字或布尔值"},"verificationRuleIds":["验证规则 ID"]}]}""",
        )
        appendLine("""无法规划为可验证步骤时输出：{"title":"任务名称","steps":[],"clarifyingQuestion":"需要用户补充的问题"}""")
        // This method only states the step limit in the prompt; nothing here checks the reply
        // against it.
        appendLine("规则：最多 $maxSteps 步；步骤 ID 唯一；dependsOn 只写更早的步骤 ID；只用下列工具、工具列出的参数和验证规则；input 的值只能是标量。")
        appendLine("可用工具：")
        // Each tool is listed with its id, name, description, parameter types marked required or
        // optional (无 when it has none), its verification rule ids, and a confirmation note when
        // it has side effects.
        tools.forEach { tool ->
            val parameters = tool.parameters.entries.joinToString("，") { (name, parameter) ->
                "$name: ${parameter.type}${if (parameter.required) "（必填）" else "（可选）"}"
            }.ifEmpty { "无" }
            append("- ").append(tool.id).append("（").append(tool.name).append("）：").appendLine(tool.description)
            append("  参数：").appendLine(parameters)
            append("  验证规则：").appendLine(tool.verificationRuleIds.joinToString(", "))
            if (tool.hasSideEffects) appendLine("  有副作用：执行前需要用户确认")
        }
    }
}
