package com.lanlevio.futureai.data.update

import java.io.IOException
import kotlinx.coroutines.runInterruptible

/**
 * runInterruptible lets cancellation interrupt the blocking fetch.
 */
internal suspend fun metadataText(repository: GitHubUpdateRepository, metadataUrl: String): String =
    runInterruptible { fetchMetadataText(repository, metadataUrl) }

// On failure, retries once without the "&sha256=" part of the URL, if there is one.
private fun fetchMetadataText(repository: GitHubUpdateRepository, url: String): String =
    try {
        repository.textFetcher(url)
    } catch (cause: IOException) {
        val fallbackUrl = url.substringBefore("&sha256=")
        // With nothing to strip, the original error propagates.
        if (fallbackUrl == url) throw cause
        repository.textFetcher(fallbackUrl)
    }
