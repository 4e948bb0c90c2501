/*
 * String identifiers for the built-in local task tools, used as their ToolDefinition ids.
 */
package com.lanlevio.futureai.domain.task

object TaskToolIds {
    const val CALCULATOR = "local.calculator"
    const val JSON_VALIDATE = "local.json.validate"
    const val TEXT_RULES = "local.text.rules"
    const val TASK_QUERY = "local.task.evidence.query"
}
