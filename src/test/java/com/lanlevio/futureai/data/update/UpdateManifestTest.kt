package com.lanlevio.futureai.data.update

import com.lanlevio.futureai.feature.update.UpdateCheckResult
import com.lanlevio.futureai.stubs.UpdateServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The check: manifest from the stand-in, parsing and selection of a newer release. */
@RunWith(RobolectricTestRunner::class)
class UpdateManifestTest {
    @Test
    fun newerReleaseIsOfferedAndTheSameVersionIsNot() {
        UpdateServerStandIn(versionName = "1.8.3", versionCode = 183).use { server ->
            val newer = runBlocking {
                GitHubUpdateRepository("1.8.2", 182, false, manifestUrl = server.manifestUrl).check()
            }
            val release = (newer as UpdateCheckResult.Available).release
            assertEquals("1.8.3", release.versionName)
            assertEquals(183, release.versionCode)
            assertEquals(server.apkUrl, release.apk?.downloadUrl)
            assertEquals(server.apkSha256, release.apk?.sha256)
            assertEquals(server.apkBytes.size.toLong(), release.apk?.sizeBytes)

            val same = runBlocking {
                GitHubUpdateRepository("1.8.3", 183, false, manifestUrl = server.manifestUrl).check()
            }
            assertEquals(UpdateCheckResult.UpToDate, same)
        }
    }

    @Test
    fun invalidManifestsAreReportedAsInvalid() {
        fun check(manifest: String) = runBlocking {
            GitHubUpdateRepository("1.8.2", 182, false, textFetcher = { manifest }, manifestUrl = "http://127.0.0.1:9/updates/ai/android/formal.json").check()
        }
        val apk = """"apk":{"url":"http://127.0.0.1:9/downloads/ai/android/1.8.3/a.apk","sha256":"${"ab".repeat(32)}"}"""
        // Not JSON at all.
        assertTrue(check("<html>maintenance</html>") is UpdateCheckResult.InvalidMetadata)
        // A newer release whose hash is not a SHA-256.
        val badHash = check("""{"releases":[{"versionName":"1.8.3","versionCode":183,"apk":{"url":"http://127.0.0.1:9/downloads/ai/android/1.8.3/a.apk","sha256":"abc"}}]}""")
        assertTrue(badHash.toString(), badHash is UpdateCheckResult.InvalidMetadata)
        // A newer release served from a host that is neither the website nor the manifest's.
        val otherHost = check("""{"releases":[{"versionName":"1.8.3","versionCode":183,"apk":{"url":"http://10.1.2.3/downloads/ai/android/1.8.3/a.apk","sha256":"${"ab".repeat(32)}"}}]}""")
        assertTrue(otherHost.toString(), otherHost is UpdateCheckResult.InvalidMetadata)
        // A higher version name whose versionCode is not higher.
        val lowerCode = check("""{"releases":[{"versionName":"1.8.3","versionCode":182,$apk}]}""")
        assertTrue(lowerCode.toString(), lowerCode is UpdateCheckResult.InvalidMetadata)
        // No APK at all.
        assertEquals(UpdateCheckResult.NoInstallableApk, check("""{"releases":[{"versionName":"1.8.3","versionCode":183}]}"""))
        // A prerelease is not offered to a formal build.
        assertEquals(
            UpdateCheckResult.UpToDate,
            check("""{"releases":[{"versionName":"1.9.0-beta.1","versionCode":190,"prerelease":true,$apk}]}"""),
        )
    }
}
