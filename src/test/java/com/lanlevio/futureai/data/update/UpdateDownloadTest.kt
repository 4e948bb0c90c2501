/*
 * Drives GitHubUpdateRepository against an UpdateServerStandIn that serves a manifest for 1.8.3
 * along with the package. setUp builds a fresh server and a repository for installed version
 * 1.8.2, and release() runs check to get the offered release. The tests cover a full download with
 * progress plus hash and signer checks, refusal and cleanup on a wrong hash, and resuming a cut
 * download with a Range request.
 */
package com.lanlevio.futureai.data.update

import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.lanlevio.futureai.feature.update.UpdateCheckResult
import com.lanlevio.futureai.feature.update.UpdateRelease
import com.lanlevio.futureai.registerUpdateSigner
import com.lanlevio.futureai.signedBy
import com.lanlevio.futureai.stubs.UpdateServerStandIn
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Download and verification against the update stand-in. Robolectric does not read signatures out
 * of an APK, so the stand-in's signer is registered for the installed app and for the downloaded
 * archive; the repository's SHA-256 and signer checks then run unchanged.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateDownloadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: UpdateServerStandIn
    private lateinit var repository: GitHubUpdateRepository
    private lateinit var target: File

    @Before
    fun setUp() {
        server = UpdateServerStandIn(versionName = "1.8.3", versionCode = 183)
        repository = GitHubUpdateRepository("1.8.2", 182, false, manifestUrl = server.manifestUrl)
        // downloadAndVerify must return exactly this file, and the signer registered for it in
        // setUp lets its check pass.
        target = File(File(context.cacheDir, "updates"), "conix-ai-v1.8.3.apk")
        registerUpdateSigner(context, server.signerCertificate, target)
    }

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun downloadReportsProgressAndIsVerified() {
        val reports = mutableListOf<UpdateTransferProgress>()
        // Reports are added under a lock on the list, so callbacks from other threads do not
        // interleave.
        val apk = runBlocking { repository.downloadAndVerify(context, release()) { synchronized(reports) { reports += it } } }

        assertEquals(target, apk)
        assertEquals(server.apkSha256, UpdateServerStandIn.sha256Hex(apk.readBytes()))
        // A finished download leaves no .part file behind.
        assertFalse(File(apk.path + ".part").exists())
        val downloading = reports.filter { it.stage == UpdateTransferProgress.Stage.DOWNLOADING }
        assertTrue("progress reports: ${reports.size}", downloading.size >= 3)
        // Downloaded byte counts must never go down from one report to the next.
        assertEquals(downloading.map { it.downloadedBytes }.sorted(), downloading.map { it.downloadedBytes })
        assertEquals(server.apkBytes.size.toLong(), downloading.first().totalBytes)
        val last = reports.last()
        // The last report is verification at 100 percent, after all downloading reports.
        assertEquals(UpdateTransferProgress.Stage.VERIFYING, last.stage)
        assertEquals(100, last.percent)
        assertTrue(runBlocking { repository.isVerifiedApk(context, apk, server.apkSha256) })
        // The same bytes from another signer are refused.
        shadowOf(context.packageManager).setPackageArchiveInfo(
            apk.absolutePath,
            PackageInfo().apply {
                packageName = context.packageName
                signingInfo = signedBy("another signer".toByteArray())
            },
        )
        assertFalse(runBlocking { repository.isVerifiedApk(context, apk, server.apkSha256) })
    }

    @Test
    fun wrongHashIsRefusedAndTheFileRemoved() {
        // The server now advertises a hash that the package bytes do not match.
        server.advertisedSha256 = "0".repeat(64)
        val release = release()
        try {
            runBlocking { repository.downloadAndVerify(context, release) {} }
            fail("a package with another hash was accepted")
        } catch (expected: IOException) {
            // Every attempt downloaded the package and refused it.
        }
        assertFalse(target.exists())
        assertFalse(File(target.path + ".part").exists())
        // At least two successful package downloads show that the repository retried before giving
        // up.
        assertTrue(server.requests.count { it.path.endsWith(".apk") && it.status == 200 } >= 2)
    }

    @Test
    fun interruptedDownloadResumesWithRange() {
        // The first package response is cut after 400 000 bytes, so the repository must resume.
        server.truncateNextDownloadAt = 400_000L
        val apk = runBlocking { repository.downloadAndVerify(context, release()) {} }

        assertEquals(server.apkSha256, UpdateServerStandIn.sha256Hex(apk.readBytes()))
        val downloads = server.requests.filter { it.path.endsWith(".apk") }
        assertEquals(null, downloads.first().range)
        val resumed = downloads.last()
        assertEquals(206, resumed.status)
        // The Range header has the form bytes=N-; N must lie past the start and no later than the
        // cut.
        val offset = resumed.range!!.removePrefix("bytes=").removeSuffix("-").toLong()
        assertTrue("resumed at $offset", offset in 1L..400_000L)
    }

    /**
     * The server offers a higher version than the repository's, so check must return Available.
     */
    private fun release(): UpdateRelease =
        (runBlocking { repository.check() } as UpdateCheckResult.Available).release
}
