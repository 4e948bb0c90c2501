package com.lanlevio.futureai.data.update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private fun fetchUpdateText(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 4_000
    connection.readTimeout = 6_000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "CONIX-AI-Android")
    connection.setRequestProperty("Cache-Control", "no-cache, no-store")
    // Redirects are not followed, so any 3xx response lands in the non-2xx branch and fails.
    connection.instanceFollowRedirects = false
    return try {
        val code = connection.responseCode
        when {
            // Rate-limit and forbidden responses get a retry-later message instead of the generic
            // HTTP code.
            code == 403 || code == 429 -> throw IOException("更新服务暂时不可用，请稍后重试")
            code !in 200..299 -> throw IOException("更新源请求失败（HTTP $code）")
            else -> connection.inputStream.bufferedReader().use { it.readText() }
        }
    } finally {
        // Runs on success and on every throw.
        connection.disconnect()
    }
}
