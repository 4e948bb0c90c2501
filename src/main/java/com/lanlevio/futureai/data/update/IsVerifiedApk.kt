/*
 * True only when the file exists, its length is within 1..MAX_APK_BYTES, and the repository
 * verifies it against the expected SHA-256.
 */
package com.lanlevio.futureai.data.update

import android.content.Context
import java.io.File

internal suspend fun isVerifiedApk(
    apk: File,
    repository: GitHubUpdateRepository,
    context: Context,
    expectedSha256: String
): Boolean = apk.isFile &&
    apk.length() in 1..GitHubUpdateRepository.MAX_APK_BYTES &&
    repository.verifyDownloadedApk(context, apk, expectedSha256)
