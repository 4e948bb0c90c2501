/*
 * Sums the byte lengths of every file under cacheDir, off the main thread, and stores the total in
 * cacheBytes while settings are shown.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.cacheSizeEffect(
    showSettings: MutableState<Boolean>,
    cacheBytes: MutableState<Long>
) {
    // When settings are hidden, the scan is skipped and cacheBytes keeps its previous value.
    if (!showSettings.value) return
    val size = withContext(Dispatchers.IO) {
        cacheDir.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }
    cacheBytes.value = size
}
