package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.usage.FileUsageRepository
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of MainActivity.refreshUsage: reloads the usage ledger in [scope]. A failed read keeps the
 * last snapshot on screen and says why in [settingsOperationMessage].
 */
internal fun refreshUsageSnapshot(
    scope: CoroutineScope,
    usageRepository: FileUsageRepository,
    usage: MutableState<UsageSnapshot>,
    settingsOperationMessage: MutableState<String>,
) {
    scope.launch {
        runCatching { usageRepository.load() }
            .onSuccess { usage.value = it }
            .onFailure { error -> settingsOperationMessage.value = "读取用量统计失败：${error.message.orEmpty()}" }
    }
}
