/*
 * Plans a task for a goal by building an AI plan source from the current chat model choice and
 * passing it to the task engine. Each call reads the UI state and the preferences at the time of
 * the call, so later changes to either apply to the next plan. Data flows from the state holders
 * into the source factory and then into TaskEngine.plan, and its result is returned unchanged.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.task.AiTaskPlanSourceFactory
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.TaskEnginePolicy
import com.lanlevio.futureai.domain.task.TaskPlanResult
import com.lanlevio.futureai.feature.chat.AUTOMATIC_MODEL_ID
import com.lanlevio.futureai.feature.chat.ChatUiState

private class TaskPlanFunction(
    private val taskPlanSourceFactory: AiTaskPlanSourceFactory,
    private val taskEngine: TaskEngine,
    private val uiState: MutableState<ChatUiState>,
    private val appPreferences: MutableState<AppPreferences>,
) : suspend (String, TaskEnginePolicy) -> TaskPlanResult {
    override suspend fun invoke(goal: String, policy: TaskEnginePolicy): TaskPlanResult {
        // A one-off next-message model wins over the selected model. For example, if the
        // next-message model is AUTOMATIC_MODEL_ID, the factory gets a null requested id and
        // automaticByDefault is true.
        val requestedModel = uiState.value.nextMessageModelId ?: uiState.value.selectedModelId
        // The auto-model sentinel means no explicit model override.
        val source = taskPlanSourceFactory.create(
            goal = goal,
            requestedModelId = requestedModel?.takeIf { it != AUTOMATIC_MODEL_ID },
            automaticByDefault = appPreferences.value.usesAutomaticModelSelection() || requestedModel == AUTOMATIC_MODEL_ID,
        )
        return taskEngine.plan(goal, source, policy)
    }
}

internal fun taskPlanFunction(
    taskPlanSourceFactory: AiTaskPlanSourceFactory,
    taskEngine: TaskEngine,
    uiState: MutableState<ChatUiState>,
    appPreferences: MutableState<AppPreferences>,
): suspend (String, TaskEnginePolicy) -> TaskPlanResult {
    return TaskPlanFunction(
        taskPlanSourceFactory = taskPlanSourceFactory,
        taskEngine = taskEngine,
        uiState = uiState,
        appPreferences = appPreferences,
    )
}
