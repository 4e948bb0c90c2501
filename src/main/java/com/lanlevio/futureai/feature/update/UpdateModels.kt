package com.lanlevio.futureai.feature.update

/** Which releases a build looks at: a formal build sees formal, non-prerelease releases only. */
enum class UpdateCheckMode { FORMAL, INTERNAL_DEV }

/** The channel a release is published on. */
enum class ReleaseChannel { FORMAL, INTERNAL_DEV }

/**
 * A version name such as "1.8.3" or "1.9.0-beta.2" with its versionCode. Ordering looks at the
 * name only (numbers part by part, then the prerelease suffix as in semantic versioning); the
 * versionCode is compared separately by the callers.
 */
class AppVersion private constructor(
    val name: String,
    val versionCode: Int,
    private val numbers: List<Int>,
    private val preRelease: List<String>,
) : Comparable<AppVersion> {
    override fun compareTo(other: AppVersion): Int {
        for (index in 0 until maxOf(numbers.size, other.numbers.size)) {
            val diff = numbers.getOrElse(index) { 0 }.compareTo(other.numbers.getOrElse(index) { 0 })
            if (diff != 0) return diff
        }
        // A release ranks above any prerelease of the same numbers: 1.9.0 > 1.9.0-beta.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            return other.preRelease.size.coerceAtMost(1) - preRelease.size.coerceAtMost(1)
        }
        for (index in 0 until minOf(preRelease.size, other.preRelease.size)) {
            val diff = comparePreRelease(preRelease[index], other.preRelease[index])
            if (diff != 0) return diff
        }
        return preRelease.size.compareTo(other.preRelease.size)
    }

    override fun equals(other: Any?): Boolean = other is AppVersion && compareTo(other) == 0

    override fun hashCode(): Int = numbers.dropLastWhile { it == 0 }.hashCode() * 31 + preRelease.hashCode()

    override fun toString(): String = name

    companion object {
        // Digits, dots, letters and '-' only, so a parsed name is also safe inside a file name.
        private val VERSION_NAME = Regex("^(\\d{1,9}(?:\\.\\d{1,9}){0,3})(?:-([0-9A-Za-z]+(?:\\.[0-9A-Za-z]+)*))?$")

        /** Null when the name is not a dotted version or the versionCode is not positive. */
        fun parse(versionName: String, versionCode: Int): AppVersion? {
            if (versionCode <= 0) return null
            val match = VERSION_NAME.matchEntire(versionName.trim()) ?: return null
            val numbers = match.groupValues[1].split('.').map { it.toInt() }
            val preRelease = match.groupValues[2].takeIf { it.isNotEmpty() }?.split('.').orEmpty()
            return AppVersion(versionName.trim(), versionCode, numbers, preRelease)
        }

        /** Numeric identifiers compare as numbers and rank below alphanumeric ones. */
        private fun comparePreRelease(a: String, b: String): Int {
            val aNumber = a.toLongOrNull()
            val bNumber = b.toLongOrNull()
            return when {
                aNumber != null && bNumber != null -> aNumber.compareTo(bNumber)
                aNumber != null -> -1
                bNumber != null -> 1
                else -> a.compareTo(b)
            }
        }
    }
}

/**
 * One downloadable APK. downloadUrl may carry the "?download=1&sha256=<hash>" tail; sha256 is
 * lowercase hex; sizeBytes is null when the manifest does not give it.
 */
data class ApkAsset(
    val fileName: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long?,
)

/** One release from the website manifest. notes is the release body (markdown). */
data class UpdateRelease(
    val tag: String,
    val versionName: String,
    val versionCode: Int,
    val version: AppVersion,
    val channel: ReleaseChannel,
    val isPrerelease: Boolean,
    val notes: String,
    val publishedAt: String,
    val apk: ApkAsset?,
    val mirrors: List<ApkAsset> = emptyList(),
    val metadataUrl: String? = null,
) {
    /** The primary APK first, then its mirrors; the same URL is tried once. */
    fun apkCandidates(): List<ApkAsset> = (listOfNotNull(apk) + mirrors).distinctBy { it.downloadUrl }
}

/** A manifest entry whose version is known but whose other data was refused, with the reason. */
data class RejectedRelease(
    val tag: String,
    val version: AppVersion,
    val channel: ReleaseChannel,
    val isPrerelease: Boolean,
    val reason: String,
)

/** The outcome of one update check. */
sealed interface UpdateCheckResult {
    data class Available(val release: UpdateRelease) : UpdateCheckResult
    data object UpToDate : UpdateCheckResult
    data object NoInstallableApk : UpdateCheckResult
    data class InvalidMetadata(val message: String) : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
}

/** The metadata document a release may point at (see UpdateMetadataParser.encode). */
data class UpdateMetadata(
    val versionName: String,
    val versionCode: Int,
    val releaseNotes: String,
    val apkUrl: String,
    val sha256: String,
)
