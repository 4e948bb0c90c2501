/*
 * Checks for app updates and downloads, resumes and verifies update APKs. `check` runs on the IO
 * dispatcher. It fetches the manifest for the build's mode, lets `UpdateSelector` pick a release,
 * and may then fetch that release's metadata for notes; every failure becomes an
 * `UpdateCheckResult` value rather than an exception. `downloadAndVerify` tries each APK candidate
 * in turn through `downloadApkWithRetry`, which writes into a shared `.part` file under
 * `cacheDir/updates`. The part file is then renamed to the final APK and accepted only if both its
 * SHA-256 and its signing certificate match. Because the part file outlives failed attempts and
 * candidates, a later attempt can resume from it with an HTTP Range request.
 */
package com.lanlevio.futureai.data.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.SystemClock
import com.lanlevio.futureai.feature.update.ApkAsset
import com.lanlevio.futureai.feature.update.UpdateCheckMode
import com.lanlevio.futureai.feature.update.UpdateCheckResult
import com.lanlevio.futureai.feature.update.UpdateRelease
import com.lanlevio.futureai.feature.update.UpdateSelector
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * `textFetcher` is the single network entry point for manifest and metadata text, so it can be
 * replaced with a function that returns canned text.
 */
class GitHubUpdateRepository(
    private val currentVersionName: String,
    private val currentVersionCode: Int,
    private val isInternalBuild: Boolean,
    internal val textFetcher: (String) -> String = FetchUpdateText,
    private val manifestUrl: String = if (isInternalBuild) INTERNAL_MANIFEST_URL else FORMAL_MANIFEST_URL,
) {
    suspend fun check(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val mode = if (isInternalBuild) UpdateCheckMode.INTERNAL_DEV else UpdateCheckMode.FORMAL
            val manifest = fetchManifestFast(mode)
            val parsed = GitHubReleaseParser.parseDetailed(manifest, mode, manifestUrl)
            val result = UpdateSelector.select(
                releases = parsed.releases,
                currentVersionName = currentVersionName,
                currentVersionCode = currentVersionCode,
                mode = mode,
                rejected = parsed.rejected,
            )
            // Only an `Available` result goes on to the metadata step; every other outcome is
            // returned unchanged.
            if (result !is UpdateCheckResult.Available) return@withContext result

            val metadataUrl = result.release.metadataUrl ?: return@withContext result
            // `runInterruptible` lets the 4 s timeout interrupt the blocking fetch. A timeout
            // yields null, and the release is then returned with its original notes rather than
            // failing the whole check.
            val metadataText = withTimeoutOrNull(METADATA_TIMEOUT_MS) {
                runInterruptible { textFetcher(metadataUrl) }
            } ?: return@withContext result

            val metadata = UpdateMetadataParser.validate(
                metadata = UpdateMetadataParser.parse(metadataText),
                release = result.release,
            )
            UpdateCheckResult.Available(
                result.release.copy(notes = metadata.releaseNotes),
            )
        } catch (error: InvalidReleaseResponse) {
            UpdateCheckResult.InvalidMetadata(error.message ?: "网站返回了无效更新数据")
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            UpdateCheckResult.Failed(error.message ?: "无法连接更新服务，请检查网络后重试")
        } catch (_: Exception) {
            UpdateCheckResult.Failed("无法连接更新服务，请检查网络后重试")
        }
    }

    /**
     * Runs the blocking fetch as interruptible so that coroutine cancellation can stop it.
     * `getOrThrow` rethrows the original fetch or parse error into `check`'s catches.
     */
    private suspend fun fetchManifestFast(mode: UpdateCheckMode): String = runInterruptible {
        readAndValidateManifest(mode) { textFetcher(manifestUrl) }.getOrThrow()
    }

    /**
     * Parses the fetched text only to prove that it is a valid manifest; the parsed value is
     * discarded and the raw text is returned. Cancellation is rethrown, and any other exception is
     * wrapped in a failed `Result`.
     */
    private fun readAndValidateManifest(
        mode: UpdateCheckMode,
        fetch: () -> String,
    ): Result<String> = try {
        val text = fetch()
        GitHubReleaseParser.parseDetailed(text, mode, manifestUrl)
        Result.success(text)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    suspend fun downloadAndVerify(
        context: Context,
        release: UpdateRelease,
        onProgress: (UpdateTransferProgress) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // The file name depends only on the version name, so an APK already cached for that
        // version is reused when it still verifies.
        val target = File(File(context.cacheDir, "updates"), "conix-ai-v${release.versionName}.apk")
            .apply { parentFile?.mkdirs() }
        // A release without an APK fails here with `IllegalStateException`, before any candidate
        // is tried, and that exception is not caught in this method.
        if (isVerifiedApk(context, target, checkNotNull(release.apk) { "Release 没有 APK" }.sha256)) return@withContext target

        val partial = File(File(context.cacheDir, "updates"), "${target.name}.part")
        val errors = mutableListOf<String>()
        // Candidates are tried in order, and the first successful download is returned. Size and
        // state errors delete both files, because that asset's bytes cannot be resumed. An
        // `IOException` keeps the part file, so the next candidate continues from the same bytes.
        release.apkCandidates().forEach { asset ->
            currentCoroutineContext().ensureActive()
            try {
                return@withContext downloadApkWithRetry(
                    context = context,
                    asset = asset,
                    target = target,
                    partial = partial,
                    onProgress = onProgress,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: IllegalArgumentException) {
                partial.delete()
                target.delete()
                errors += "${asset.downloadUrl}: 文件大小无效"
            } catch (error: IllegalStateException) {
                partial.delete()
                target.delete()
                errors += "${asset.downloadUrl}: ${error.message ?: "当前地址不可用"}"
            } catch (error: IOException) {
                errors += "${asset.downloadUrl}: ${error.message ?: "下载失败"}"
            }
        }
        // Reached only when every candidate failed; the message joins each URL with its reason.
        throw IOException("APK 下载失败：${errors.joinToString("；")}")
    }

    /**
     * Makes up to 4 attempts at one asset within a shared 8-minute budget. An `IOException` inside
     * an attempt is retried after a delay. `IllegalStateException` and `IllegalArgumentException`
     * escape at once to the caller.
     */
    internal suspend fun downloadApkWithRetry(
        context: Context,
        asset: ApkAsset,
        target: File,
        partial: File,
        onProgress: (UpdateTransferProgress) -> Unit,
    ): File {
        val startedAt = SystemClock.elapsedRealtime()
        var lastError: IOException? = null
        repeat(DOWNLOAD_MAX_ATTEMPTS) { attempt ->
            currentCoroutineContext().ensureActive()
            // The budget check sits outside the try, so this timeout is not retried here; it goes
            // straight to `downloadAndVerify`, and the part file is kept.
            if (SystemClock.elapsedRealtime() - startedAt >= DOWNLOAD_MAX_DURATION_MS) {
                throw IOException("下载超时，已保留断点；请切换网络后重试", lastError)
            }
            var connection: HttpURLConnection? = null
            try {
                val expectedSize = asset.sizeBytes?.takeIf { it > 0L }
                var existing = partial.length()
                // A leftover part file larger than the 300 MiB cap, or than the asset's declared
                // size, cannot be a prefix of this APK, so it is discarded.
                if (existing > MAX_APK_BYTES || (expectedSize != null && existing > expectedSize)) {
                    partial.delete()
                    existing = 0L
                }

                // The first attempt drops the checksum query; later attempts use the full URL.
                val downloadUrl = if (attempt == 0) {
                    // If the URL has no such query, `substringBefore` returns it whole. The first
                    // attempt then already uses the full URL, so a 403 or 404 gives up on the
                    // asset immediately.
                    asset.downloadUrl.substringBefore("?download=1&sha256=")
                } else asset.downloadUrl
                connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                    connectTimeout = DOWNLOAD_CONNECT_TIMEOUT_MS
                    readTimeout = DOWNLOAD_READ_TIMEOUT_MS
                    setRequestProperty(
                        "Accept",
                        "application/vnd.android.package-archive, application/octet-stream",
                    )
                    setRequestProperty("User-Agent", "CONIX-AI-Android")
                    setRequestProperty("Cache-Control", "no-cache")
                    if (existing > 0L) setRequestProperty("Range", "bytes=$existing-")
                }

                val responseCode = connection.responseCode
                // 416 means the requested range starts at or past the end of the file. When the
                // size is unknown or equals the part length, the part file is treated as complete
                // and verified. Otherwise, or if verification fails, the part file is deleted and
                // the next attempt starts from zero without retry delay.
                if (responseCode == 416 && existing > 0L) {
                    if (expectedSize == null || existing == expectedSize) {
                        onProgress(
                            UpdateTransferProgress(
                                downloadedBytes = existing,
                                totalBytes = expectedSize ?: existing,
                                bytesPerSecond = 0L,
                                stage = UpdateTransferProgress.Stage.VERIFYING,
                            ),
                        )
                        promotePartial(partial, target)
                        if (verifyDownloadedApk(context, target, asset.sha256)) return target
                        target.delete()
                    }
                    partial.delete()
                    return@repeat
                }
                // A 403 or 404 on the stripped URL is an `IOException`, so it is retried with the
                // full URL. On the full URL it becomes an `IllegalStateException`, and
                // `downloadAndVerify` moves on to the next candidate.
                if (responseCode == 403 || responseCode == 404) {
                    if (downloadUrl == asset.downloadUrl) {
                        throw IllegalStateException("网站下载地址返回 HTTP $responseCode；请稍后重试或切换网络")
                    }
                    throw IOException("下载地址暂不可用（HTTP $responseCode），正在尝试备用链接")
                }
                if (responseCode !in 200..299) {
                    // Timeouts, early-request, rate-limit and 5xx codes count as transient and are
                    // retried; other non-2xx codes abandon this asset.
                    if (responseCode == 408 || responseCode == 425 || responseCode == 429 || responseCode >= 500) {
                        throw IOException("下载服务器暂时不可用（HTTP $responseCode）")
                    }
                    throw IllegalStateException("APK 下载失败（HTTP $responseCode）")
                }

                // A 200 reply to a Range request means the server sent the whole file, so the old
                // part file is dropped and writing starts from zero.
                val resumed = existing > 0L && responseCode == 206
                if (existing > 0L && !resumed) {
                    partial.delete()
                    existing = 0L
                }
                val contentRange = connection.getHeaderField("Content-Range")
                val rangeMatch = Regex("(?i)bytes (\\d+)-(\\d+)/(\\d+|\\*)").find(contentRange.orEmpty())
                val partialStart = rangeMatch?.groupValues?.get(1)?.toLongOrNull()
                // The Content-Range start must equal the part length; a missing or different start
                // would splice mismatched bytes. Deleting the part file makes the retry a full
                // download.
                if (resumed && partialStart != existing) {
                    partial.delete()
                    throw IOException("下载服务器未按断点位置续传，已重试完整下载")
                }
                val contentLength = connection.getHeaderField("Content-Length")
                    ?.toLongOrNull()
                    ?.takeIf { it >= 0L }
                // The size comes from the first value found: the declared asset size, then the
                // Content-Range total, then Content-Length plus the resumed bytes. For example,
                // with 1,000,000 bytes resumed, a range total of "*" and Content-Length 4,000,000,
                // the total is 5,000,000.
                val totalBytes = expectedSize
                    ?: rangeMatch?.groupValues?.get(3)?.toLongOrNull()
                    ?: contentLength?.plus(if (resumed) existing else 0L)
                if (totalBytes != null && totalBytes > MAX_APK_BYTES) {
                    partial.delete()
                    error("APK 文件超出允许大小")
                }

                var downloaded = if (resumed) existing else 0L
                var lastReportAt = SystemClock.elapsedRealtime()
                var lastReportBytes = downloaded
                var smoothedBytesPerSecond = 0L
                if (!resumed) partial.delete()
                // Throttled progress report with an exponentially smoothed transfer rate.
                fun report(force: Boolean) {
                    val now = SystemClock.elapsedRealtime()
                    val elapsed = now - lastReportAt
                    val transferredSinceReport = downloaded - lastReportBytes
                    if (!force && elapsed < 220L && transferredSinceReport < 256 * 1024) return
                    if (elapsed > 0L) {
                        val instantBytesPerSecond = transferredSinceReport.coerceAtLeast(0L) * 1_000L / elapsed
                        smoothedBytesPerSecond = if (smoothedBytesPerSecond == 0L) {
                            instantBytesPerSecond
                        } else {
                            ((smoothedBytesPerSecond * 0.68) + (instantBytesPerSecond * 0.32)).toLong()
                        }
                    }
                    onProgress(
                        UpdateTransferProgress(
                            downloadedBytes = downloaded,
                            totalBytes = totalBytes,
                            bytesPerSecond = smoothedBytesPerSecond,
                        ),
                    )
                    lastReportAt = now
                    lastReportBytes = downloaded
                }

                report(force = true)
                // The file is opened in append mode only for a resumed transfer; otherwise it is
                // truncated.
                FileOutputStream(partial, resumed).buffered(64 * 1024).use { output ->
                    connection.inputStream.buffered(64 * 1024).use { input ->
                        val buffer = ByteArray(64 * 1024)
                        // Holds the byte count at the last flush, not a count since then.
                        var bytesSinceFlush = downloaded
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            if (SystemClock.elapsedRealtime() - startedAt >= DOWNLOAD_MAX_DURATION_MS) {
                                throw IOException("下载超时，已保留断点")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // The cap is checked before writing, so no bytes beyond the expected
                            // size or the 300 MiB limit reach the file.
                            if (downloaded > MAX_APK_BYTES || (totalBytes != null && downloaded > totalBytes)) {
                                partial.delete()
                                error("APK 下载大小超过服务器公布值")
                            }
                            output.write(buffer, 0, read)
                            // Periodic flushes push buffered bytes into the file, so the part
                            // length that a later attempt resumes from stays close to what was
                            // received.
                            if (downloaded - bytesSinceFlush >= DOWNLOAD_FLUSH_INTERVAL_BYTES) {
                                output.flush()
                                bytesSinceFlush = downloaded
                            }
                            report(force = false)
                        }
                    }
                }

                // The file length, not the in-memory counter, decides completeness. A short file
                // is kept for resuming; an over-long one is deleted.
                val transferredBytes = partial.length()
                if (totalBytes != null && transferredBytes != totalBytes) {
                    if (transferredBytes > totalBytes) partial.delete()
                    throw IOException("下载未完成，已保留 ${transferredBytes} 字节的断点")
                }
                // An empty file fails here with `IllegalArgumentException`, which escapes the
                // retry loop.
                require(transferredBytes in 1L..MAX_APK_BYTES) { "下载文件大小无效" }

                onProgress(
                    UpdateTransferProgress(
                        downloadedBytes = transferredBytes,
                        totalBytes = totalBytes,
                        bytesPerSecond = smoothedBytesPerSecond,
                        stage = UpdateTransferProgress.Stage.VERIFYING,
                    ),
                )
                promotePartial(partial, target)
                // A hash or signature mismatch deletes both files, so the retry downloads from the
                // start.
                if (!verifyDownloadedApk(context, target, asset.sha256)) {
                    target.delete()
                    partial.delete()
                    throw IOException("APK 校验未通过，正在重新下载")
                }
                return target
            } catch (error: IOException) {
                lastError = error
                if (attempt + 1 >= DOWNLOAD_MAX_ATTEMPTS) {
                    val preserved = partial.length()
                    val retryHint = if (preserved > 0L) "已保留 $preserved 字节断点，重试会继续下载。" else "请检查网络后重试。"
                    throw IOException("APK 下载失败：${error.message ?: "网络连接中断"}；$retryHint", error)
                }
                // Failures after attempts 0, 1 and 2 wait 1 s, 2 s and 4 s; a failure on attempt 3
                // throws instead. `coerceAtMost` keeps the index inside the table.
                val delayMs = RETRY_DELAYS_MS[attempt.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
                delay(delayMs)
            } finally {
                connection?.disconnect()
            }
        }
        // Reached only when the last attempt ended through the 416 path without a verified file.
        throw IOException("APK 下载失败：${lastError?.message ?: "网络连接中断"}")
    }

    /**
     * The target is deleted first so the rename can replace it. If the rename fails, the bytes are
     * copied and the part file is removed.
     */
    internal fun promotePartial(partial: File, target: File) {
        target.delete()
        if (!partial.renameTo(target)) {
            partial.copyTo(target, overwrite = true)
            partial.delete()
        }
    }

    suspend fun isVerifiedApk(context: Context, apk: File, expectedSha256: String): Boolean = withContext(Dispatchers.IO) {
        apk.exists() && verifyDownloadedApk(context, apk, expectedSha256)
    }

    internal fun verifyDownloadedApk(context: Context, apk: File, expectedSha256: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().buffered().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte, giving 64 characters for SHA-256.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        // Both checks must pass: the hash must match the expected value, and the archive must be
        // signed compatibly with the installed app.
        return Sha256Check.matches(actual, expectedSha256) && hasCompatibleSignature(context, apk)
    }

    private fun hasCompatibleSignature(context: Context, apk: File): Boolean {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val installedPackage = context.packageManager.getPackageInfo(context.packageName, flags)
        // An unparsable archive, or one for a different package, is rejected before any signer
        // comparison.
        val archivePackage = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
        if (archivePackage.packageName != context.packageName) return false

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            return SignerCompatibility.sameNonEmptySigners(
                installed = installedPackage.signatures.signatureHashes(),
                candidate = archivePackage.signatures.signatureHashes(),
            )
        }

        val installedInfo = installedPackage.signingInfo ?: return false
        val archiveInfo = archivePackage.signingInfo ?: return false
        // With several signers on either side, the signer sets are compared as a whole. With a
        // single signer, the installed signer only has to appear in the archive's signing
        // certificate history, which accepts an APK signed with a rotated key that lists the old
        // one.
        return if (installedInfo.hasMultipleSigners() || archiveInfo.hasMultipleSigners()) {
            SignerCompatibility.sameNonEmptySigners(
                installed = installedInfo.apkContentsSigners.signatureHashes(),
                candidate = archiveInfo.apkContentsSigners.signatureHashes(),
            )
        } else {
            val installedSigner = installedInfo.apkContentsSigners.signatureHashes().firstOrNull { true } ?: return false
            installedSigner in archiveInfo.signingCertificateHistory.signatureHashes()
        }
    }

    /**
     * A null array gives an empty set; duplicate certificates collapse into one hash.
     */
    private fun Array<Signature>?.signatureHashes(): Set<String> =
        this.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.toSet()

    companion object {
        private const val DOWNLOAD_CONNECT_TIMEOUT_MS = 12_000
        private const val DOWNLOAD_READ_TIMEOUT_MS = 20_000
        private const val DOWNLOAD_FLUSH_INTERVAL_BYTES = 512L * 1024L
        // 300 MiB, that is, 314,572,800 bytes.
        internal const val MAX_APK_BYTES = 300L * 1024L * 1024L
        private val RETRY_DELAYS_MS = longArrayOf(1_000L, 2_000L, 4_000L)
        private const val DOWNLOAD_MAX_ATTEMPTS = 4
        // Eight minutes for all attempts at one asset, measured from the start of
        // `downloadApkWithRetry`.
        private const val DOWNLOAD_MAX_DURATION_MS = 8L * 60L * 1000L
        private const val METADATA_TIMEOUT_MS = 4_000L
        private const val INTERNAL_MANIFEST_URL = "https://updates.example/updates/ai/android/internal-dev.json"
        private const val FORMAL_MANIFEST_URL = "https://updates.example/updates/ai/android/formal.json"
    }
}

/**
 * Fetches a small text body with 4 s connect and 6 s read timeouts.
 */
internal fun fetchUpdateText(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 4_000
    connection.readTimeout = 6_000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "CONIX-AI-Android")
    connection.setRequestProperty("Cache-Control", "no-cache, no-store")
    // Redirects are not followed, so a 3xx reply falls into the generic non-2xx branch below.
    connection.instanceFollowRedirects = false
    return try {
        val code = connection.responseCode
        when {
            code == 403 || code == 429 -> throw IOException("更新服务暂时不可用，请稍后重试")
            code !in 200..299 -> throw IOException("更新源请求失败（HTTP $code）")
            else -> connection.inputStream.bufferedReader().use { it.readText() }
        }
    } finally {
        connection.disconnect()
    }
}
