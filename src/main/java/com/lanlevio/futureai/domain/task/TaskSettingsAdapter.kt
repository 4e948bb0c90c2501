/*
 * Builds a TaskEnginePolicy from AppPreferences by copying each task setting across field by
 * field: the enable flag, authorization policy, step and retry limits, timeouts, plan review and
 * history retention.
 */
package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.domain.settings.AppPreferences

fun AppPreferences.toTaskEnginePolicy(): TaskEnginePolicy = TaskEnginePolicy(
    enabled = taskModeEnabled,
    authorizationPolicy = taskAuthorizationPolicy,
    maxSteps = taskMaxSteps,
    maxRetries = taskMaxRetries,
    stepTimeoutMillis = taskStepTimeoutMs,
    totalTimeoutMillis = taskTotalTimeoutMs,
    reviewPlanBeforeExecution = requireTaskPlanReview,
    retainHistory = retainTaskHistory
)
