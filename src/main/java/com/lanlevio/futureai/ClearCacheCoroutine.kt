/*
 * Deletes the cache contents on the IO dispatcher, then measures what is left and publishes that
 * size and an outcome message into the shared Compose state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearCacheCoroutine(
    private val activity: MainActivity,
    private val cacheBytes: MutableState<Long>,
    private val settingsOperationMessage: MutableState<String>
) {
    suspend fun run() {
        val deleted = withContext(Dispatchers.IO) {
            CacheDeletionCheck(activity).run()
        }
        // The size is measured after deletion, so a partial failure shows the bytes that stayed
        // behind.
        val size = withContext(Dispatchers.IO) {
            CacheSizeCoroutine(activity).run()
        }
        cacheBytes.value = size
        settingsOperationMessage.value = if (deleted) "临时缓存已清理" else "部分缓存文件清理失败"
    }
}
