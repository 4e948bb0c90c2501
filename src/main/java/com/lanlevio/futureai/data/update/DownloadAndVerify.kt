/*
 * Gets a verified APK of a release into the app's external download folder, reusing earlier work
 * where possible. After old packages are cleared, it returns an existing target file that passes
 * the size and SHA-256 check. Otherwise it promotes a .part file whose length equals the announced
 * size and verifies that. If neither works, it falls back to downloadApkWithRetry. Reused files
 * report only the VERIFYING stage through onProgress.
 */
package com.lanlevio.futureai.data.update

import android.content.Context
import android.os.Environment
import com.lanlevio.futureai.feature.update.UpdateRelease
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAndVerify(
    release: UpdateRelease,
    context: Context,
    repository: GitHubUpdateRepository,
    onProgress: (UpdateTransferProgress) -> Unit
): File = withContext(Dispatchers.IO) {
    val asset = checkNotNull(release.apk) { "Release 没有 APK" }
    // MAX_APK_BYTES is 300 MiB; an unknown size passes here and is bounded by the later length
    // checks.
    require(asset.sizeBytes == null || asset.sizeBytes <= GitHubUpdateRepository.MAX_APK_BYTES) {
        "APK 文件超出允许大小"
    }
    val downloads = checkNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)) {
        "Android 下载目录不可用"
    }
    // Every character other than letters, digits, '.', '_' and '-' becomes '_', so "../x.apk"
    // becomes ".._x.apk".
    val target = File(downloads, asset.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    val partial = File(downloads, "${target.name}.part")
    UpdatePackageCleaner.clean(context, target, partial)
    if (target.isFile &&
        target.length() in 1..GitHubUpdateRepository.MAX_APK_BYTES &&
        repository.verifyDownloadedApk(context, target, asset.sha256)
    ) {
        onProgress(
            UpdateTransferProgress(
                target.length(),
                asset.sizeBytes ?: target.length(),
                0L,
                UpdateTransferProgress.Stage.VERIFYING
            )
        )
        return@withContext target
    }
    // A target that failed the check is removed before any partial reuse or new download.
    target.delete()
    // Reusing a partial file needs a known size within 1..MAX_APK_BYTES. Without one, the partial
    // is left to downloadApkWithRetry.
    val expectedPartialSize = asset.sizeBytes?.takeIf { it in 1..GitHubUpdateRepository.MAX_APK_BYTES }
    if (expectedPartialSize != null && partial.isFile && partial.length() == expectedPartialSize) {
        onProgress(
            UpdateTransferProgress(
                expectedPartialSize,
                expectedPartialSize,
                0L,
                UpdateTransferProgress.Stage.VERIFYING
            )
        )
        repository.promotePartial(partial, target)
        if (repository.verifyDownloadedApk(context, target, asset.sha256)) return@withContext target
        // A promoted file that fails verification is deleted, and control falls through to the
        // download.
        target.delete()
    }
    repository.downloadApkWithRetry(context, asset, target, partial, onProgress)
}
