package com.lanlevio.futureai.data.update

import android.content.Context
import android.os.Environment
import java.io.File

/** Deletes leftover update packages (APK and .part files) from the update folders. */
object UpdatePackageCleaner {
    /**
     * Every .apk and .apk.part file in cache/updates and the app's external Download folder goes,
     * except the files given in keep (null entries are ignored). Returns how many were deleted.
     */
    fun clean(context: Context, vararg keep: File?): Int {
        val kept = keep.filterNotNull().map { it.absoluteFile.normalize() }.toSet()
        val folders = listOfNotNull(
            File(context.cacheDir, "updates"),
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        )
        var deleted = 0
        folders.forEach { folder ->
            folder.listFiles().orEmpty()
                .filter { it.isFile && (it.name.endsWith(".apk") || it.name.endsWith(".apk.part")) }
                .filter { it.absoluteFile.normalize() !in kept }
                .forEach { if (it.delete()) deleted++ }
        }
        return deleted
    }
}
