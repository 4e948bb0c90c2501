/*
 * Implements AiProvider for a Gemini Interactions endpoint over blocking HttpURLConnection calls.
 * Every completion and streaming entry point funnels into perform. perform checks the config with
 * usableConfig, opens a connection through open and posts a body built by GeminiInteractionsWire.
 * It then either parses one reply or reads a server-sent event stream, passing deltas and token
 * usage to the callbacks. listModels pages through the model catalog, and testConnection reuses
 * it. Non-2xx statuses become AppError subtypes via httpError, and error text goes through
 * sanitize so the API key and custom header values stay out of messages.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.NetworkFailureKind
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.AiRequestPhase
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Calls a configurable Gemini Interactions endpoint, authenticating with the x-goog-api-key header.
 */
class GeminiInteractionsProvider(
    private val configProvider: () -> AiChatConfig?,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 90_000,
) : AiProvider {

    /**
     * Passes a no-op phase callback, so callers get only the final result.
     */
    override suspend fun complete(messages: List<ChatMessage>): AppResult<String> =
        complete(messages, {})

    /**
     * Non-streaming path: onDelta and onUsage are no-ops here, so any usage found in the reply
     * body is discarded.
     */
    override suspend fun complete(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
    ): AppResult<String> = perform(messages, false, onPhase, {}, {})

    /**
     * Streams deltas but drops token usage by passing a no-op onUsage.
     */
    override suspend fun stream(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
    ): AppResult<String> = perform(messages, true, onPhase, onDelta, {})

    override suspend fun streamWithUsage(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit,
    ): AppResult<String> = perform(messages, true, onPhase, onDelta, onUsage)

    /**
     * Connectivity is checked through the model catalog, so a config without a valid base URL or
     * an API key also fails here. No model is needed yet.
     */
    override suspend fun testConnection(): AppResult<Unit> =
        when (val r = listModels()) {
            is AppResult.Success -> AppResult.Success(Unit)
            is AppResult.Failure -> AppResult.Failure(r.error)
        }

    /**
     * Reads the config once and reuses it for every page, so a config change mid-listing affects
     * only the next call.
     */
    override suspend fun listModels(): AppResult<List<String>> {
        val config = usableConfig(needsModel = false)
            ?: return AppResult.failure(AppError.Configuration("Gemini Base URL 与 API Key 必须填写"))
        return withContext(Dispatchers.IO) {
            // A linked set keeps first-seen order and drops duplicates, so an id repeated on a
            // later page appears once.
            val models = linkedSetOf<String>()
            var pageToken: String? = null
            var pages = 0
            var failure: AppError? = null
            // Fetch at most three pages of the model catalog.
            do {
                var connection: HttpURLConnection? = null
                try {
                    val query = buildList {
                        add("pageSize=100")
                        // The page token is an opaque server value, so it is URL-encoded before
                        // being put into the query.
                        pageToken?.let { add("pageToken=" + URLEncoder.encode(it, "UTF-8")) }
                    }.joinToString("&")
                    connection = open(config, "models?$query", "GET")
                    val status = connection.responseCode
                    if (status !in 200..299) {
                        // A non-2xx page stops paging, and the failure wins over any models
                        // already collected from earlier pages.
                        failure = httpError(status, errorMessage(connection, config.apiKey, config.customHeaders.values))
                        break
                    }

                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // error() throws IllegalStateException, which the generic Exception handler
                    // turns into a Parse failure.
                    val root = JsonMini.parse(body).asObject()?.entries
                        ?: error("Expected model catalog object")
                    val items = root["models"]?.asArray()?.items
                        ?: error("Model catalog has no models array")
                    items.forEach { raw ->
                        val model = raw.asObject()?.entries ?: return@forEach
                        // supportedActions is preferred over supportedGenerationMethods; if
                        // neither array exists the model is kept rather than filtered out.
                        val methods = model["supportedActions"]?.asArray()?.items
                            ?: model["supportedGenerationMethods"]?.asArray()?.items
                        if (methods != null &&
                            methods.none { it.asString() in listOf("generateContent", "interactions") }
                        ) return@forEach
                        // baseModelId is preferred over name, so "models/gemini-x" becomes
                        // "gemini-x"; a blank or missing id skips the entry.
                        val id = (model["baseModelId"]?.asString() ?: model["name"]?.asString())
                            ?.removePrefix("models/")
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                        id?.let { models.add(it) }
                    }
                    // A blank token counts as no next page, which ends the loop.
                    pageToken = root["nextPageToken"]?.asString()?.takeIf { it.isNotBlank() }
                } catch (e: SocketTimeoutException) {
                    // SocketTimeoutException is an IOException, so it must be caught first to be
                    // reported as TIMEOUT rather than CONNECTION.
                    failure = AppError.Network("Gemini model list request timed out", e, NetworkFailureKind.TIMEOUT)
                } catch (e: IOException) {
                    failure = AppError.Network(sanitize(e.message.orEmpty(), config.apiKey, config.customHeaders.values), e, NetworkFailureKind.CONNECTION)
                } catch (e: Exception) {
                    failure = AppError.Parse(
                        sanitize(e.message ?: "Could not read Gemini model list", config.apiKey, config.customHeaders.values),
                        e,
                    )
                } finally {
                    connection?.disconnect()
                }
                // Counted even on failure; with a token on every page, the loop stops after the
                // third page.
                pages += 1
            } while (pageToken != null && pages < 3 && failure == null)
            when {
                failure != null -> AppResult.failure(failure)
                // A successful catalog with no usable text-generation models is reported as a
                // Parse failure, not an empty list.
                models.isEmpty() -> AppResult.failure(AppError.Parse("Gemini returned no text-generation models"))
                else -> AppResult.Success(models.toList())
            }
        }
    }

    private suspend fun perform(
        messages: List<ChatMessage>,
        stream: Boolean,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit,
    ): AppResult<String> {
        val config = usableConfig()
            ?: return AppResult.failure(AppError.Configuration("Gemini Base URL、模型或 API Key 无效"))
        // The blocking work is dispatched onto Dispatchers.IO inside a cancellable suspension, so
        // cancellation from another thread can disconnect the socket mid-read.
        return suspendCancellableCoroutine { continuation ->
            val active = AtomicReference<HttpURLConnection?>(null)
            // Disconnecting unblocks a pending read or write; active holds a connection only while
            // it is in use.
            continuation.invokeOnCancellation { active.get()?.disconnect() }
            Dispatchers.IO.dispatch(continuation.context, Runnable {
                // Skips all work, including the REQUESTING phase, if cancelled before the task
                // ran.
                if (!continuation.isActive) return@Runnable
                onPhase(AiRequestPhase.REQUESTING)
                val result: AppResult<String> = try {
                    val connection = open(config, if (stream) "interactions?alt=sse" else "interactions", "POST")
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Replaces the JSON Accept value that open set.
                    if (stream) connection.setRequestProperty("Accept", "text/event-stream")
                    active.set(connection)
                    // Cancellation may land before active.set, when the handler saw null; this
                    // recheck covers that window.
                    if (!continuation.isActive) {
                        connection.disconnect()
                        return@Runnable
                    }
                    val data = GeminiInteractionsWire.buildRequestBody(
                        messages,
                        config.model,
                        stream,
                        config.temperature,
                        config.maxOutputTokens,
                        config.systemInstruction,
                    )
                    connection.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
                    // responseCode blocks until headers arrive, so RECEIVING_REPLY is reported
                    // after that, for error statuses too.
                    val status = connection.responseCode
                    onPhase(AiRequestPhase.RECEIVING_REPLY)
                    if (status !in 200..299) {
                        AppResult.failure(httpError(status, errorMessage(connection, config.apiKey, config.customHeaders.values)))
                    } else if (stream) {
                        val full = StringBuilder()
                        // done reports whether the stream reached completion; each delta goes both
                        // into full and to onDelta.
                        val done = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                            GeminiInteractionsWire.stream(reader, onUsage) { delta ->
                                full.append(delta)
                                onDelta(delta)
                            }
                        }
                        when {
                            // A truncated stream fails as a network error even though partial text
                            // already reached onDelta.
                            !done -> AppResult.failure(
                                AppError.Network(
                                    "Gemini stream ended before completion",
                                    null,
                                    NetworkFailureKind.CONNECTION,
                                ),
                            )
                            // Whitespace-only output counts as empty.
                            full.isBlank() -> AppResult.failure(AppError.Parse("Empty assistant response"))
                            else -> AppResult.Success(full.toString())
                        }
                    } else {
                        val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // extractReply yields the reply text plus usage, which may be null.
                        val (reply, usage) = GeminiInteractionsWire.extractReply(body)
                        usage?.let(onUsage)
                        AppResult.Success(reply)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than turned into a result value.
                    throw e
                } catch (e: SocketTimeoutException) {
                    AppResult.failure(AppError.Network("Gemini request timed out", e, NetworkFailureKind.TIMEOUT))
                } catch (e: IOException) {
                    AppResult.failure(AppError.Network(sanitize(e.message.orEmpty(), config.apiKey, config.customHeaders.values), e, NetworkFailureKind.CONNECTION))
                } catch (e: java.util.concurrent.TimeoutException) {
                    AppResult.failure(AppError.Network("Gemini request timed out", e, NetworkFailureKind.TIMEOUT))
                } catch (e: Exception) {
                    AppResult.failure(
                        AppError.Parse(
                            sanitize(e.message ?: "Invalid Gemini response", config.apiKey, config.customHeaders.values),
                            e,
                        ),
                    )
                } finally {
                    // getAndSet(null) clears the reference, so a later cancellation handler finds
                    // nothing to disconnect.
                    active.getAndSet(null)?.disconnect()
                }
                // If cancelled meanwhile, the result is dropped instead of resuming a finished
                // continuation.
                if (continuation.isActive) continuation.resume(result)
            })
        }
    }

    /** The model catalog needs no model yet ([needsModel] false); a request does. */
    private fun usableConfig(needsModel: Boolean = true): AiChatConfig? =
        configProvider()?.takeIf {
            // Base URL and API key must be non-blank and the URL must pass validBaseUrl; model is
            // checked only when needsModel is true.
            it.baseUrl.isNotBlank() && (!needsModel || it.model.isNotBlank()) && it.apiKey.isNotBlank() && validBaseUrl(it.baseUrl)
        }

    private fun open(config: AiChatConfig, path: String, method: String): HttpURLConnection {
        val connection = URL(config.baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("x-goog-api-key", config.apiKey)
        connection.setRequestProperty("Accept", "application/json")
        // Custom headers are set last, so a header of the same name replaces the defaults above,
        // including the key header.
        config.customHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return connection
    }

    private fun errorMessage(
        connection: HttpURLConnection,
        apiKey: String,
        customSecrets: Collection<String>,
    ): String {
        // errorStream can be null; the body is capped at 1,500 characters before any processing.
        val body = connection.errorStream
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText().take(1_500) }
        // Redaction runs before parsing, so even the extracted JSON message is already cleaned.
        val cleaned = sanitize(body.orEmpty(), apiKey, customSecrets)
        return runCatching {
            // Uses error.message when present; otherwise, including on a parse exception, the
            // first 300 cleaned characters.
            JsonMini.parse(cleaned).asObject()?.entries?.get("error")?.asObject()?.entries?.get("message")?.asString()
                ?: cleaned.take(300)
        }.getOrDefault(cleaned.take(300))
    }

    /**
     * Pattern-based redaction of key headers, key query parameters and bearer tokens comes first,
     * then literal replacement of the known secrets.
     */
    private fun sanitize(message: String, apiKey: String, customSecrets: Collection<String> = emptyList()): String {
        var sanitized = message
            .replace(Regex("(?i)x-goog-api-key\\s*:\\s*[^\\s,;]+"), "[redacted credentials]")
            .replace(Regex("(?i)([?&]key=)[^&\\s]+"), "$1[redacted]")
            .replace(Regex("(?i)bearer\\s+[A-Za-z0-9._~+/-]+=*"), "Bearer [redacted]")
        // Catches the raw key wherever it appears, even in text the patterns above don't match.
        if (apiKey.isNotBlank()) sanitized = sanitized.replace(apiKey, "[redacted]")
        customSecrets.filter { it.isNotBlank() }.forEach { sanitized = sanitized.replace(it, "[redacted]") }
        return sanitized
    }

    /**
     * Accepts only absolute http or https URIs with a host and no user info, query or fragment;
     * any URI parse exception yields false.
     */
    private fun validBaseUrl(value: String): Boolean = runCatching {
        val uri = URI(value.trim())
        uri.isAbsolute &&
            uri.scheme.lowercase(Locale.ROOT) in setOf("http", "https") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null
    }.getOrDefault(false)

    /**
     * For example, 404 with "model not found" becomes ModelUnavailable, while 400 with "bad
     * request" becomes Http with "HTTP 400: bad request".
     */
    private fun httpError(status: Int, message: String): AppError = when (status) {
        401, 403 -> AppError.Auth(message, statusCode = status)
        429 -> AppError.RateLimited(message, statusCode = status)
        in 500..599 -> AppError.Server(message, statusCode = status)
        else -> if (message.contains("model", ignoreCase = true)) {
            AppError.ModelUnavailable(message, status)
        } else {
            AppError.Http("HTTP $status: $message", status)
        }
    }
}
