/*
 * Hands the stored APK path, as a File or null when no path is stored, to UpdatePackageCleaner
 * with the application context.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.update.UpdatePackageCleaner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cleanDownloadedApk(
    activity: MainActivity,
    downloadedApkPath: MutableState<String?>
) {
    val apkFile = downloadedApkPath.value?.let(::File)
    // Dispatchers.IO keeps the cleaner's work off the calling thread.
    withContext(Dispatchers.IO) { UpdatePackageCleaner.clean(activity.applicationContext, apkFile) }
}
