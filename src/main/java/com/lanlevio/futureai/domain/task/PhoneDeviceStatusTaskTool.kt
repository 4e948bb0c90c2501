/*
 * Reads device status through the gateway and reports it in two forms: a hand-built JSON object
 * that extends the phone-tool schema with device fields, and a one-line human summary. The tool is
 * read-only and takes no parameters. It always writes success true and attaches one current-step
 * evidence entry.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonMini

class PhoneDeviceStatusTaskTool(private val gateway: PhoneActionGateway) : TaskTool {
    override val definition = phoneTool(
        id = PhoneTaskToolIds.DEVICE_STATUS,
        name = "读取设备状态",
        purpose = "只读取手机型号、Android 版本、电量、充电、网络类型、媒体音量和语言",
        parameters = emptyMap(),
        sideEffect = false,
    )

    override suspend fun execute(input: Map<String, String>, context: ToolExecutionContext): ToolExecutionResult {
        context.reportProgress(ToolProgressUpdate("正在读取设备状态", 1, 1))
        val status = gateway.readStatus()
        // String fields go through JsonMini.quote for escaping, while the numbers and the boolean
        // are appended raw.
        val output = buildString {
            append("{\"success\":true,\"summary\":")
            append(JsonMini.quote("设备状态已读取"))
            append(",\"device\":")
            append(JsonMini.quote(status.device))
            append(",\"android\":")
            append(JsonMini.quote(status.androidVersion))
            append(",\"batteryPercent\":")
            // A null battery becomes -1 in the JSON but 未知 in the summary, so null yields "电量 未知"
            // there.
            append(status.batteryPercent ?: -1)
            append(",\"charging\":")
            append(status.charging)
            append(",\"network\":")
            append(JsonMini.quote(status.network))
            append(",\"mediaVolumePercent\":")
            append(status.mediaVolumePercent)
            append(",\"locale\":")
            append(JsonMini.quote(status.locale))
            append('}')
        }
        return ToolExecutionResult(
            output,
            "${status.device} · Android ${status.androidVersion} · 电量 ${status.batteryPercent?.let { "$it%" } ?: "未知"} · " +
                "${status.network} · 媒体音量 ${status.mediaVolumePercent}%",
            listOf(NewEvidence("evidence.current-step", definition.id, "通过 Android 系统 API 在本机读取设备状态")),
            true,
        )
    }
}
