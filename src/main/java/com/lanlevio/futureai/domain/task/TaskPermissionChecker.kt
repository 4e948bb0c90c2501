/*
 * Decides whether a tool call may run under the given authorization policy and the user's
 * approval. Checks run in order and the first one that refuses wins. The second flag is true only
 * for the two refusals that ask for confirmation.
 */
package com.lanlevio.futureai.domain.task

class TaskPermissionChecker {
    fun check(definition: ToolDefinition, policy: TaskAuthorizationPolicy, userApproved: Boolean): PermissionDecision {
        if (definition.hasSideEffects && definition.permissions.isEmpty()) return PermissionDecision(false, false, "副作用工具未声明权限，已拒绝")
        if (policy == TaskAuthorizationPolicy.SAFE_ONLY && definition.hasSideEffects) return PermissionDecision(false, false, "当前授权策略仅允许无副作用工具")
        // Example: a read-only tool under CONFIRM_SIDE_EFFECTS with requiresApproval false needs
        // no approval, but under CONFIRM_EACH_TOOL it does.
        val needs = definition.requiresApproval || (definition.hasSideEffects && policy == TaskAuthorizationPolicy.CONFIRM_SIDE_EFFECTS) || policy == TaskAuthorizationPolicy.CONFIRM_EACH_TOOL
        if (needs && !userApproved) return PermissionDecision(false, true, "执行前需要对该工具调用进行明确确认")
        if (definition.permissions.any { it != ToolPermission.NONE } && definition.hasSideEffects && !userApproved) return PermissionDecision(false, true, "权限操作必须逐次确认")
        return PermissionDecision(true, false, "本地权限策略允许执行")
    }
}
