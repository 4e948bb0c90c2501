/*
 * Decides whether an installable newer release exists. Releases are filtered by mode, since only
 * INTERNAL_DEV allows prereleases and non-FORMAL channels. The highest version, then the highest
 * versionCode, becomes the candidate. Rejected releases are checked before any up-to-date result,
 * so a newer but invalid release is reported rather than hidden. Last come the checks against the
 * current versionCode, the presence of an APK and the format of its digest.
 */
package com.lanlevio.futureai.feature.update

object UpdateSelector {
    fun select(
        releases: List<UpdateRelease>,
        currentVersionName: String,
        currentVersionCode: Int,
        mode: UpdateCheckMode,
        rejected: List<RejectedRelease> = emptyList(),
    ): UpdateCheckResult {
        // If the current version cannot be parsed, the check stops here without looking at any
        // release.
        val current = AppVersion.parse(currentVersionName, currentVersionCode)
            ?: return UpdateCheckResult.InvalidMetadata("当前应用版本信息无效")
        val candidate = releases
            .asSequence()
            .filter { mode == UpdateCheckMode.INTERNAL_DEV || !it.isPrerelease }
            .filter { it.channel == ReleaseChannel.FORMAL || mode == UpdateCheckMode.INTERNAL_DEV }
            .sortedWith(compareByDescending<UpdateRelease> { it.version }.thenByDescending { it.versionCode })
            .firstOrNull()
        // 被拒绝的版本若高于当前版本和候选版本，则明确报告其更新信息无效，而不是误报为已是最新版。
        val unavailableNewer = rejected
            .asSequence()
            .filter { mode == UpdateCheckMode.INTERNAL_DEV || !it.isPrerelease }
            .filter { it.channel == ReleaseChannel.FORMAL || mode == UpdateCheckMode.INTERNAL_DEV }
            .filter { it.version > current && (candidate == null || it.version > candidate.version) }
            .maxByOrNull { it.version }
        if (unavailableNewer != null) {
            return UpdateCheckResult.InvalidMetadata("发现较新版本 ${unavailableNewer.tag}，但其更新信息无效：${unavailableNewer.reason}")
        }
        if (candidate == null) return UpdateCheckResult.UpToDate
        // Same version and a versionCode that is not higher means there is nothing to install.
        if (candidate.version.compareTo(current) == 0 && candidate.versionCode <= currentVersionCode) {
            return UpdateCheckResult.UpToDate
        }
        if (candidate.version < current) return UpdateCheckResult.UpToDate
        // At this point the version is higher than the current one. For example, current 1.2.0
        // with code 20 and candidate 1.3.0 with code 20 is rejected, because the code must
        // strictly increase.
        if (candidate.versionCode <= currentVersionCode) {
            return UpdateCheckResult.InvalidMetadata("Release 版本号与 versionCode 不一致，已跳过以防止降级或覆盖安装失败")
        }
        val apk = candidate.apk ?: return UpdateCheckResult.NoInstallableApk
        // The digest must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected as invalid.
        if (apk.sha256.length != 64 || !apk.sha256.all { it in '0'..'9' || it in 'a'..'f' }) {
            return UpdateCheckResult.InvalidMetadata("Release 的 APK 校验信息无效")
        }
        return UpdateCheckResult.Available(candidate)
    }
}
