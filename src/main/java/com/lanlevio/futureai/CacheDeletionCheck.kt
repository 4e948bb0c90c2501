package com.lanlevio.futureai

// Deletes every entry of the cache directory; false as soon as one cannot be removed.
internal class CacheDeletionCheck(private val activity: MainActivity) {
    /**
     * An entry already gone counts as removed. A null listing gives true.
     */
    suspend fun run() = activity.cacheDir.listFiles().orEmpty().all { file -> !file.exists() || file.deleteRecursively() }
}
