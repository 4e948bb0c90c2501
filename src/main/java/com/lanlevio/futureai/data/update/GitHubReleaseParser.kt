package com.lanlevio.futureai.data.update

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.feature.update.ApkAsset
import com.lanlevio.futureai.feature.update.AppVersion
import com.lanlevio.futureai.feature.update.RejectedRelease
import com.lanlevio.futureai.feature.update.ReleaseChannel
import com.lanlevio.futureai.feature.update.UpdateCheckMode
import com.lanlevio.futureai.feature.update.UpdateRelease
import java.net.URI

/**
 * The anchors require the whole string to match this host and path.
 */
internal fun isWebsiteAiAssetUrl(raw: String): Boolean =
    Regex("^https://downloads\\.example/downloads/ai/android/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+$")
        .containsMatchIn(raw)

/**
 * Null for any value that is not a JSON boolean.
 */
private fun JsonValue.asBoolean(): Boolean? = (this as? JsonValue.JBool)?.value

/** Update data from the website that does not have the expected form. */
class InvalidReleaseResponse(message: String) : Exception(message)

/** The usable releases of a manifest and the entries refused with a reason. */
data class ParsedReleases(
    val releases: List<UpdateRelease>,
    val rejected: List<RejectedRelease>,
)

/**
 * Reads the website update manifest, a JSON object with a "releases" array:
 *
 * ```
 * {"releases": [{
 *   "tag": "v1.8.3", "versionName": "1.8.3", "versionCode": 183,
 *   "channel": "FORMAL" | "INTERNAL_DEV", "prerelease": false,
 *   "publishedAt": "2025-06-01T08:00:00Z", "notes": "<release body, markdown>",
 *   "metadataUrl": "<optional, a document in UpdateMetadataParser's format>",
 *   "apk": {"fileName": "app.apk", "url": "<download URL>", "sha256": "<64 hex>", "sizeBytes": 1234},
 *   "mirrors": ["<more download URLs of the same file>"]
 * }]}
 * ```
 *
 * "apk" may be missing (no installable package). Download URLs must lie in the website's download
 * folder (isWebsiteAiAssetUrl) or in the same folder on the manifest's own host.
 */
object GitHubReleaseParser {
    private val DOWNLOAD_PATH = Regex("^/downloads/ai/android/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+$")

    /**
     * Throws InvalidReleaseResponse for text that is not such a manifest. Entries without a valid
     * versionName/versionCode or with an unknown channel are skipped, entries of the internal
     * channel too when mode is FORMAL; an entry with a bad download URL or SHA-256 is rejected.
     */
    fun parseDetailed(text: String, mode: UpdateCheckMode, manifestUrl: String? = null): ParsedReleases {
        val root = try {
            JsonMini.parse(text).asObject()
        } catch (e: Exception) {
            null
        } ?: throw InvalidReleaseResponse("网站清单 JSON 无效")
        val entries = root["releases"]?.asArray()?.items ?: throw InvalidReleaseResponse("网站清单缺少 releases")
        val releases = mutableListOf<UpdateRelease>()
        val rejected = mutableListOf<RejectedRelease>()
        for (entry in entries) {
            val obj = entry.asObject() ?: continue
            val versionName = obj["versionName"]?.asString()?.trim() ?: continue
            val versionCode = obj["versionCode"]?.wholeNumber()?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: continue
            val version = AppVersion.parse(versionName, versionCode) ?: continue
            val channel = when (obj["channel"]?.asString()?.trim()?.uppercase()?.replace('-', '_')) {
                null, "FORMAL" -> ReleaseChannel.FORMAL
                "INTERNAL_DEV" -> ReleaseChannel.INTERNAL_DEV
                else -> continue
            }
            if (mode == UpdateCheckMode.FORMAL && channel != ReleaseChannel.FORMAL) continue
            val tag = obj["tag"]?.asString()?.takeIf(String::isNotBlank) ?: "v$versionName"
            val isPrerelease = obj["prerelease"]?.asBoolean() ?: false
            fun reject(reason: String) {
                rejected += RejectedRelease(tag, version, channel, isPrerelease, reason)
            }

            val apkObject = obj["apk"]?.asObject()
            val sha256 = apkObject?.get("sha256")?.asString()?.trim()?.lowercase()
            val apkUrl = apkObject?.get("url")?.asString()?.trim()
            val mirrorUrls = obj["mirrors"]?.asArray()?.items.orEmpty().map { it.asString()?.trim().orEmpty() }
            val urls = listOfNotNull(apkUrl) + mirrorUrls
            when {
                apkObject != null && apkUrl == null -> {
                    reject("APK 缺少下载地址")
                    continue
                }
                apkObject != null && (sha256 == null || !sha256.matches(Regex("[0-9a-f]{64}"))) -> {
                    reject("APK SHA-256 无效")
                    continue
                }
                urls.any { !isAllowedAssetUrl(it, manifestUrl) } -> {
                    reject("APK 下载地址不在网站下载目录内")
                    continue
                }
            }
            val apk = if (apkObject != null && apkUrl != null && sha256 != null) {
                ApkAsset(
                    fileName = apkObject["fileName"]?.asString()?.takeIf(String::isNotBlank)
                        ?: apkUrl.substringBefore('?').substringAfterLast('/'),
                    downloadUrl = apkUrl,
                    sha256 = sha256,
                    sizeBytes = apkObject["sizeBytes"]?.wholeNumber()?.takeIf { it > 0L },
                )
            } else {
                null
            }
            releases += UpdateRelease(
                tag = tag,
                versionName = versionName,
                versionCode = versionCode,
                version = version,
                channel = channel,
                isPrerelease = isPrerelease,
                notes = obj["notes"]?.asString().orEmpty(),
                publishedAt = obj["publishedAt"]?.asString().orEmpty(),
                apk = apk,
                mirrors = if (apk == null) emptyList() else mirrorUrls.map { apk.copy(downloadUrl = it) },
                metadataUrl = obj["metadataUrl"]?.asString()?.takeIf(String::isNotBlank),
            )
        }
        return ParsedReleases(releases, rejected)
    }

    /**
     * The "?download=1&sha256=…" tail is not part of the checked address. Besides the website's
     * download folder, the same folder on the manifest's own host is accepted, so a manifest
     * address set to another site serves its packages from there.
     */
    private fun isAllowedAssetUrl(raw: String, manifestUrl: String?): Boolean {
        val url = raw.substringBefore("?download=1&sha256=")
        if (isWebsiteAiAssetUrl(url)) return true
        if (manifestUrl == null) return false
        return runCatching {
            val asset = URI(url)
            val manifest = URI(manifestUrl)
            asset.scheme?.lowercase() in setOf("http", "https") &&
                asset.scheme.equals(manifest.scheme, ignoreCase = true) &&
                asset.host != null && asset.host.equals(manifest.host, ignoreCase = true) &&
                asset.port == manifest.port &&
                asset.rawUserInfo == null && asset.rawQuery == null && asset.rawFragment == null &&
                DOWNLOAD_PATH.matches(asset.rawPath.orEmpty())
        }.getOrDefault(false)
    }

    /** A JSON number without a fractional part. */
    private fun JsonValue.wholeNumber(): Long? =
        (this as? JsonValue.JNumber)?.value?.takeIf { it % 1.0 == 0.0 && it >= Long.MIN_VALUE && it <= Long.MAX_VALUE }?.toLong()
}
