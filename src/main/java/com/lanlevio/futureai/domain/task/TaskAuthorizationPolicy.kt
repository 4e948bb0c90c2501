package com.lanlevio.futureai.domain.task

/**
 * 任务工具的授权策略（TaskPermissionChecker 按它决定是否需要确认）；按 name 保存在应用偏好中。
 */
enum class TaskAuthorizationPolicy {
    /** 只允许无副作用的工具。 */
    SAFE_ONLY,

    /** 有副作用的工具每次执行前都需确认。 */
    CONFIRM_SIDE_EFFECTS,

    /** 每个工具调用执行前都需确认。 */
    CONFIRM_EACH_TOOL
}
