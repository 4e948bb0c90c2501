/*
 * Asks the task engine to drop finished tasks and reports the removed count, or a failure text,
 * through the shared message state; any exception is caught here.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.task.TaskEngine

internal class ClearFinishedTasksCoroutine(
    private val taskEngine: TaskEngine,
    private val settingsOperationMessage: MutableState<String>
) {
    suspend fun run() {
        settingsOperationMessage.value = runCatching { taskEngine.clearFinished() }.fold(
            onSuccess = { removed -> "已清理 $removed 个已结束任务；活动任务保留" },
            onFailure = { "清理任务历史失败：无法安全更新任务文件" }
        )
    }
}
