/*
 * Exposes one phone action per instance as a task tool. The Action passed in picks both the tool
 * definition the planner sees and the gateway call made in execute. Inputs arrive as a string map:
 * required values are read strictly and optional labels default to empty. The gateway's summary
 * and detail are then wrapped in a JSON result with one evidence entry.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonMini

/**
 * 把 [PhoneActionGateway] 的一项写操作包装为任务工具。所有动作都有副作用，因此执行前需用户确认，
 * 且不会自动重试；只有网关正常返回时才报告成功。
 */
class PhoneControlTaskTool(
    private val gateway: PhoneActionGateway,
    private val action: Action,
) : TaskTool {
    /**
     * Offering all seven tools takes one instance per entry, since each instance serves only its
     * own action.
     */
    enum class Action { MEDIA_VOLUME, SETTINGS, ALARM, TIMER, COPY, SHARE, SCREEN }

    /**
     * Built once at construction. execute reuses its name for the progress text and its id for the
     * evidence entry.
     */
    override val definition: ToolDefinition = when (action) {
        Action.MEDIA_VOLUME -> phoneTool(
            id = PhoneTaskToolIds.SET_MEDIA_VOLUME,
            name = "设置媒体音量",
            purpose = "把媒体音量调整到 percent（0–100）",
            parameters = mapOf("percent" to ToolParameter(ParameterType.NUMBER)),
            sideEffect = true,
        )
        Action.SETTINGS -> phoneTool(
            id = PhoneTaskToolIds.OPEN_SETTINGS,
            name = "打开系统设置页",
            purpose = "打开系统设置页面 page：settings、wifi、bluetooth、display、sound、battery、location、accessibility、notifications、app",
            parameters = mapOf("page" to ToolParameter(ParameterType.STRING)),
            sideEffect = true,
        )
        Action.ALARM -> phoneTool(
            id = PhoneTaskToolIds.REQUEST_ALARM,
            name = "请求设置闹钟",
            purpose = "打开系统时钟的闹钟确认界面，时间为 hour:minute（24 小时制），label 为可选备注",
            parameters = mapOf(
                "hour" to ToolParameter(ParameterType.NUMBER),
                "minute" to ToolParameter(ParameterType.NUMBER),
                "label" to ToolParameter(ParameterType.STRING, required = false),
            ),
            sideEffect = true,
        )
        Action.TIMER -> phoneTool(
            id = PhoneTaskToolIds.REQUEST_TIMER,
            name = "请求倒计时",
            purpose = "打开系统时钟的倒计时确认界面，时长 seconds 秒（1–86400），label 为可选备注",
            parameters = mapOf(
                "seconds" to ToolParameter(ParameterType.NUMBER),
                "label" to ToolParameter(ParameterType.STRING, required = false),
            ),
            sideEffect = true,
        )
        Action.COPY -> phoneTool(
            id = PhoneTaskToolIds.COPY_TEXT,
            name = "复制文本",
            purpose = "把 text 复制到系统剪贴板",
            parameters = mapOf("text" to ToolParameter(ParameterType.STRING)),
            sideEffect = true,
        )
        Action.SHARE -> phoneTool(
            id = PhoneTaskToolIds.SHARE_TEXT,
            name = "分享文本",
            purpose = "打开系统分享面板分享 text，由用户选择接收方",
            parameters = mapOf("text" to ToolParameter(ParameterType.STRING)),
            sideEffect = true,
        )
        // value and expectedPackage are optional and reach the gateway as empty strings when
        // missing.
        Action.SCREEN -> phoneTool(
            id = PhoneTaskToolIds.SCREEN_CONTROL,
            name = "屏幕操作",
            purpose = "通过屏幕操作服务执行 operation（可带 value 与 expectedPackage）；operation 为 stop 时停止",
            parameters = mapOf(
                "operation" to ToolParameter(ParameterType.STRING),
                "value" to ToolParameter(ParameterType.STRING, required = false),
                "expectedPackage" to ToolParameter(ParameterType.STRING, required = false),
            ),
            sideEffect = true,
        )
    }

    override suspend fun execute(input: Map<String, String>, context: ToolExecutionContext): ToolExecutionResult {
        // Reported as step 1 of 1 because each action is a single gateway call.
        context.reportProgress(ToolProgressUpdate("正在${definition.name}", 1, 1))
        // A missing required input throws IllegalArgumentException before the gateway is called.
        // Exceptions from the gateway are not caught here, so the success result is built only
        // when the call returns.
        val result = when (action) {
            // Numbers are parsed but not range-checked here: percent "150" reaches the gateway as
            // 150, and "17.9" as 17.
            Action.MEDIA_VOLUME -> gateway.setMediaVolume(number(input, "percent"))
            Action.SETTINGS -> gateway.openSystemSettings(text(input, "page"))
            Action.ALARM -> gateway.requestAlarm(number(input, "hour"), number(input, "minute"), input["label"].orEmpty())
            Action.TIMER -> gateway.requestTimer(number(input, "seconds"), input["label"].orEmpty())
            Action.COPY -> gateway.copyText(text(input, "text"))
            Action.SHARE -> gateway.shareText(text(input, "text"))
            Action.SCREEN -> gateway.controlScreen(text(input, "operation"), input["value"].orEmpty(), input["expectedPackage"].orEmpty())
        }
        // Summary and detail go into the JSON through JsonMini.quote, while success is always
        // written as true.
        return ToolExecutionResult(
            """{"success":true,"summary":${JsonMini.quote(result.summary)},"detail":${JsonMini.quote(result.detail)}}""",
            result.summary,
            listOf(NewEvidence("evidence.current-step", definition.id, "通过 Android 系统接口执行：${result.detail}")),
            true,
        )
    }

    /** Plan numbers arrive as text such as "17.0"; the fraction is dropped. */
    private fun number(input: Map<String, String>, key: String): Int =
        input[key]?.toDoubleOrNull()?.toInt() ?: throw IllegalArgumentException("缺少数值参数 $key")

    /**
     * Only a missing key fails; a present but blank value, such as empty text, is passed on
     * unchanged.
     */
    private fun text(input: Map<String, String>, key: String): String =
        input[key] ?: throw IllegalArgumentException("缺少参数 $key")
}
