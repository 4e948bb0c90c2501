/*
 * Contract for task tools: a definition, suspend execution over string inputs, and invocation
 * inspection that defaults to UNKNOWN.
 */
package com.lanlevio.futureai.domain.task

interface TaskTool {
    val definition: ToolDefinition
    suspend fun inspect(invocation: ToolInvocation): InvocationInspection =
        InvocationInspection.UNKNOWN
    suspend fun execute(
        input: Map<String, String>,
        context: ToolExecutionContext
    ): ToolExecutionResult
}
