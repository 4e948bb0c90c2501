/*
 * Serializes update metadata to JSON and reads it back, rejecting any missing or malformed field
 * with InvalidReleaseResponse. After parsing, validate cross-checks the result against a release,
 * and versions, APK link, checksum and notes must all agree.
 */
package com.lanlevio.futureai.data.update

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.feature.update.AppVersion
import com.lanlevio.futureai.feature.update.UpdateMetadata
import com.lanlevio.futureai.feature.update.UpdateRelease

object UpdateMetadataParser {
    fun encode(metadata: UpdateMetadata): String = """
        {"versionName":${JsonMini.quote(metadata.versionName)},"versionCode":${metadata.versionCode},"releaseNotes":${JsonMini.quote(metadata.releaseNotes)},"apkUrl":${JsonMini.quote(metadata.apkUrl)},"sha256":${JsonMini.quote(metadata.sha256.lowercase())}}
    """.trimIndent()

    fun parse(json: String): UpdateMetadata {
        // A parse exception and a non-object root both become null, so either one raises the same
        // invalid-JSON error.
        val obj = try {
            JsonMini.parse(json).asObject()?.entries
        } catch (e: Exception) {
            null
        } ?: throw InvalidReleaseResponse("更新元数据 JSON 无效")
        val versionName = obj["versionName"]?.asString()?.takeIf(String::isNotBlank) ?: throw InvalidReleaseResponse("更新元数据缺少 versionName")
        // Only a positive whole number is accepted, so 12.0 becomes 12, while 12.5, 0 or a quoted
        // "12" fail.
        val versionCode = (obj["versionCode"] as? JsonValue.JNumber)?.value
            ?.takeIf { it > 0.0 && it % 1.0 == 0.0 }?.toInt() ?: throw InvalidReleaseResponse("更新元数据缺少有效 versionCode")
        // The parsed version is discarded, and the call only rejects a name and code pair that
        // AppVersion.parse refuses.
        AppVersion.parse(versionName, versionCode) ?: throw InvalidReleaseResponse("更新元数据版本号无效")
        val notes = obj["releaseNotes"]?.asString() ?: throw InvalidReleaseResponse("更新元数据缺少 releaseNotes")
        val apkUrl = obj["apkUrl"]?.asString()?.takeIf(::isWebsiteAiAssetUrl) ?: throw InvalidReleaseResponse("更新元数据 APK 链接无效")
        val sha256 = obj["sha256"]?.asString()?.takeIf { it.matches(Regex("(?i)[0-9a-f]{64}")) }
            ?: throw InvalidReleaseResponse("更新元数据 SHA-256 无效")
        // The checksum is lowercased, matching the form that encode writes.
        return UpdateMetadata(versionName, versionCode, notes, apkUrl, sha256.lowercase())
    }

    fun validate(metadata: UpdateMetadata, release: UpdateRelease): UpdateMetadata {
        // A release without an APK fails before any field is compared.
        val apk = release.apk ?: throw InvalidReleaseResponse("Release 缺少可验证的 APK")
        if (metadata.versionName != release.versionName || metadata.versionCode != release.versionCode) {
            throw InvalidReleaseResponse("更新元数据版本与 Release 不一致")
        }
        // The release asset may carry the download marker and checksum as extra query parameters.
        val compatibleDownloadUrl = "${metadata.apkUrl}${if ('?' in metadata.apkUrl) "&" else "?"}download=1&sha256=${apk.sha256}"
        if (!((metadata.apkUrl == apk.downloadUrl || compatibleDownloadUrl == apk.downloadUrl) &&
                metadata.sha256.equals(apk.sha256, ignoreCase = true))) {
            throw InvalidReleaseResponse("更新元数据 APK 链接或 SHA-256 与网站清单不一致")
        }
        if (metadata.releaseNotes != release.notes) {
            throw InvalidReleaseResponse("更新说明与兼容 Release 正文不一致")
        }
        return metadata
    }
}
