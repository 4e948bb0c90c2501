/*
 * Clears the usage repository, reloads it into the usage state, and reports either success or the
 * error's message.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.usage.FileUsageRepository
import com.lanlevio.futureai.domain.usage.UsageSnapshot

internal class ClearUsageCoroutine(
    private val usageRepository: FileUsageRepository,
    private val usage: MutableState<UsageSnapshot>,
    private val settingsOperationMessage: MutableState<String>
) {
    suspend fun run() {
        val result = runCatching {
            usageRepository.clear()
            // This is skipped if clear throws, so the state keeps its previous snapshot.
            usage.value = usageRepository.load()
        }
        val message = result.fold(
            onSuccess = { "用量统计已清除" },
            onFailure = { error -> "清理失败；原始用量账本已保留：${error.message.orEmpty()}" }
        )
        settingsOperationMessage.value = message
    }
}
