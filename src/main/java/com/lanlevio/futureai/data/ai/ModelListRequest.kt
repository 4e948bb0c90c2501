/*
 * Requests the provider's model list with a GET to the /models path and returns every outcome as
 * an AppResult rather than throwing. A 2xx body yields the cleaned data[].id strings. Other status
 * codes go through OpenAiCompatProvider.mapHttpError with a short error message and any
 * Retry-After value. Error text is passed to sanitize with the API key and the custom header
 * values before it is stored.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.NetworkFailureKind
import com.lanlevio.futureai.core.common.RetryAfter
import com.lanlevio.futureai.domain.ai.AiChatConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

internal suspend fun OpenAiCompatProvider.fetchModelList(config: AiChatConfig): AppResult<List<String>> {
    var connection: HttpURLConnection? = null
    return try {
        // Trailing slashes are dropped first, so a base URL ending in /v1/ yields /v1/models
        // rather than /v1//models.
        val opened = URL(config.baseUrl.trimEnd('/') + "/models").openConnection() as HttpURLConnection
        opened.requestMethod = "GET"
        // Timeouts set on the config take priority; a null value falls back to the provider's own
        // defaults.
        opened.connectTimeout = config.connectTimeoutMs ?: connectTimeoutMs
        opened.readTimeout = config.readTimeoutMs ?: readTimeoutMs
        opened.setRequestProperty("Authorization", "Bearer ${config.apiKey}")
        opened.setRequestProperty("Accept", "application/json")
        opened.applyCustomHeaders(config)
        // Only a fully configured connection is disconnected in the finally block.
        connection = opened

        val code = connection.responseCode
        if (code in 200..299) {
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val items = JsonMini.parse(text).asObject()?.entries?.get("data")?.asArray()?.items
                ?: throw OpenAiWire.ResponseParseException("Missing model data array")
            // Entries without a string id are dropped, then ids are trimmed, blanks removed,
            // duplicates collapsed and at most 5,000 kept, so ids " a ", "a" and "" give ["a"].
            val models = items
                .mapNotNull { it.asObject()?.entries?.get("id")?.asString() }
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(5_000)
            if (models.isEmpty()) {
                AppResult.failure(AppError.Parse("Provider returned no model IDs"))
            } else {
                AppResult.Success(models)
            }
        } else {
            // A missing error stream gives an empty body, and at most 1,000 characters of the body
            // are kept.
            val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText().take(1_000) }.orEmpty()
            AppResult.failure(
                OpenAiCompatProvider.mapHttpError(
                    code,
                    sanitize(OpenAiWire.extractErrorMessage(errorBody), config.apiKey, config.customHeaders.values),
                    RetryAfter.parse(connection.getHeaderField("Retry-After")),
                ),
            )
        }
    } catch (error: SocketTimeoutException) {
        // SocketTimeoutException is an IOException, so this clause must stay before the
        // IOException one for the failure to be reported as a timeout.
        AppResult.failure(AppError.Network("Model list request timed out", error, NetworkFailureKind.TIMEOUT))
    } catch (error: IOException) {
        AppResult.failure(
            AppError.Network(
                sanitize(error.message ?: "", config.apiKey, config.customHeaders.values),
                error,
                NetworkFailureKind.CONNECTION,
            ),
        )
    } catch (error: Exception) {
        AppResult.failure(
            AppError.Parse(
                sanitize(error.message ?: "Could not read model list", config.apiKey, config.customHeaders.values),
                error,
            ),
        )
    } finally {
        connection?.disconnect()
    }
}
