/*
 * Collects the task tools that are built in and looks them up by the id in each tool's definition.
 * The phone tools are added only when a gateway is passed in.
 */
package com.lanlevio.futureai.domain.task

class BuiltInTaskToolRegistry(
    private val repository: TaskRepository,
    phoneActions: PhoneActionGateway? = null
) : TaskToolRegistry {
    /**
     * The four local tools are always present. With a gateway, the list also gains one status tool
     * and seven PhoneControlTaskTool instances, each bound to one Action, giving 12 tools in
     * total.
     */
    private val tools: List<TaskTool> = listOf(CalculatorTaskTool(), JsonValidationTaskTool(), TextRulesTaskTool(), TaskEvidenceQueryTool(repository)) +
        (if (phoneActions == null) emptyList() else listOf(
            PhoneDeviceStatusTaskTool(phoneActions),
            PhoneControlTaskTool(phoneActions, PhoneControlTaskTool.Action.MEDIA_VOLUME),
            PhoneControlTaskTool(phoneActions, PhoneControlTaskTool.Action.SETTINGS),
            PhoneControlTaskTool(phoneActions, PhoneControlTaskTool.Action.ALARM),
            PhoneControlTaskTool(phoneActions, PhoneControlTaskTool.Action.TIMER),
            PhoneControlTaskTool(phoneActions, PhoneControlTaskTool.Action.COPY),
            PhoneControlTaskTool(phoneActions, PhoneControlTaskTool.Action.SHARE),
            PhoneControlTaskTool(phoneActions, PhoneControlTaskTool.Action.SCREEN)
        ))
    override fun all(): List<ToolDefinition> = tools.map { it.definition }
    /**
     * Returns null for an unknown id. If two definitions shared an id, the one earlier in the list
     * would win.
     */
    override fun get(id: String): TaskTool? = tools.firstOrNull { it.definition.id == id }
}
