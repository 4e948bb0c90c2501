/*
 * Sums the byte lengths of every regular file under the cache directory, including files in nested
 * folders.
 */
package com.lanlevio.futureai

import java.io.File

internal class CacheSizeCoroutine(private val activity: MainActivity) {
    suspend fun run(): Long {
        return activity.cacheDir.walk()
            .filter(File::isFile)
            .sumOf(File::length)
    }
}
