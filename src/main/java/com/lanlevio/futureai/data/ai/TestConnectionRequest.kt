/*
 * Checks that an OpenAI-compatible provider is reachable and accepts the configured key by sending
 * an authenticated GET to the models path, and turns the outcome into an AppResult. Any 2xx is
 * success. Other statuses become typed errors built from a capped, scrubbed error body and any
 * Retry-After header. Thrown exceptions map to timeout, connection or unknown errors.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.core.common.NetworkFailureKind
import com.lanlevio.futureai.core.common.RetryAfter
import com.lanlevio.futureai.domain.ai.AiChatConfig

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

internal fun OpenAiCompatProvider.testConnectionRequest(config: AiChatConfig): AppResult<Unit> {
    var connection: HttpURLConnection? = null
    return try {
        connection = (URL(
            "${config.baseUrl.trimEnd('/')}/models"
        ).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Per-config timeouts win when non-null; otherwise the provider defaults apply.
            connectTimeout = config.connectTimeoutMs ?: connectTimeoutMs
            readTimeout = config.readTimeoutMs ?: readTimeoutMs
            setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            setRequestProperty("Accept", "application/json")
            applyCustomHeaders(config)
        }
        val code = connection.responseCode
        if (code in 200..299) AppResult.Success(Unit) else {
            // A null error stream yields an empty body; at most 1,000 characters are kept.
            val body = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.take(1_000).orEmpty()
            // The key and header values are scrubbed before parsing and again after, so the
            // extracted message carries neither.
            val message = sanitize(OpenAiWire.extractErrorMessage(sanitize(body, config.apiKey, config.customHeaders.values)), config.apiKey, config.customHeaders.values)
            AppResult.failure(OpenAiCompatProvider.mapHttpError(code, message, RetryAfter.parse(connection.getHeaderField("Retry-After"))))
        }
    } catch (error: SocketTimeoutException) {
        AppResult.failure(AppError.Network("Connection test timed out", error, NetworkFailureKind.TIMEOUT))
    } catch (error: IOException) {
        AppResult.failure(AppError.Network("Could not reach the configured provider", error, NetworkFailureKind.CONNECTION))
    } catch (error: Exception) {
        AppResult.failure(AppError.Unknown("Connection test failed", error))
    } finally {
        connection?.disconnect()
    }
}
