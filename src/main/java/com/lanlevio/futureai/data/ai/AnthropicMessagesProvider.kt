/*
 * Talks to a chat messages API over HttpURLConnection and implements AiProvider for one-shot
 * replies, streamed replies with token usage, a connection test and a model listing. Each public
 * call reads the current config from configProvider and rejects it if it is incomplete or its base
 * URL fails validBaseUrl. It then builds a connection through open, which attaches the API key,
 * version and custom headers. Chat calls all go through perform, which runs the blocking request
 * on the IO dispatcher and lets AnthropicWire encode the body and decode the reply. Non-2xx
 * responses are mapped by readError and httpError, and exception text passes through sanitize so
 * keys and custom header values stay out of error messages.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.core.common.NetworkFailureKind
import com.lanlevio.futureai.core.common.RetryAfter
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.AiRequestPhase
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

/**
 * configProvider is called again on every request, so a config change applies to the next call
 * without rebuilding the provider. Both timeouts are in milliseconds and are handed straight to
 * each HttpURLConnection; the read timeout bounds each wait for data, not the whole reply.
 */
class AnthropicMessagesProvider(
    private val configProvider: () -> AiChatConfig?,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000
) : AiProvider {
    /**
     * Non-streaming completion with phase reporting dropped.
     */
    override suspend fun complete(messages: List<ChatMessage>): AppResult<String> =
        complete(messages) {}

    /**
     * Uses the non-streaming path, so onDelta and onUsage are no-ops here; usage from the response
     * body is discarded.
     */
    override suspend fun complete(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit
    ): AppResult<String> = perform(messages, false, onPhase, {}, {})

    /**
     * Streams deltas to onDelta as they arrive, and the returned success still carries the whole
     * concatenated reply.
     */
    override suspend fun stream(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit
    ): AppResult<String> = perform(messages, true, onPhase, onDelta, {})

    override suspend fun streamWithUsage(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit
    ): AppResult<String> = perform(messages, true, onPhase, onDelta, onUsage)

    /**
     * Probes the models endpoint with a GET and only checks the status code; the body of a 2xx
     * response is never read.
     */
    override suspend fun testConnection(): AppResult<Unit> {
        val config = configProvider() ?: return AppResult.failure(
            AppError.Configuration("AI 服务未配置")
        )
        if (!config.isConfigured || !validBaseUrl(config.baseUrl)) {
            return AppResult.failure(
                AppError.Configuration("Anthropic Base URL、模型或 API Key 无效")
            )
        }
        // withConnection supplies the IO dispatcher, exception mapping and the disconnect, so this
        // block only needs to classify the status.
        return withConnection(config, "models", "GET") { connection ->
            val code = connection.responseCode
            if (code !in 200..299) {
                AppResult.failure(
                    httpError(
                        code = code,
                        message = readError(
                            connection,
                            config.apiKey,
                            config.customHeaders.values
                        ),
                        retryAfter = connection.getHeaderField("Retry-After")
                    )
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * Collects model IDs by following the list endpoint's cursor pagination, up to three pages of
     * 100 each.
     */
    override suspend fun listModels(): AppResult<List<String>> {
        val config = configProvider()
            ?: return AppResult.failure(AppError.Configuration("AI 服务未配置"))
        if (!config.isConfigured || !validBaseUrl(config.baseUrl)) {
            return AppResult.failure(
                AppError.Configuration("Anthropic Base URL、模型或 API Key 无效")
            )
        }
        // Blocking HTTP reads run on the IO dispatcher, and the whole loop shares one error slot
        // so the first failure stops paging.
        return withContext(Dispatchers.IO) {
            // A linked set drops duplicate IDs across pages but keeps the order the server
            // returned them in.
            val models = linkedSetOf<String>()
            var page = 0
            var afterId: String? = null
            var hasMore = true
            var error: AppError? = null
            // Requests at most three pages, stopping at the first error
            while (hasMore && page < 3 && error == null) {
                page++
                var connection: HttpURLConnection? = null
                try {
                    // The cursor is the previous page's last_id and is URL-encoded, because IDs
                    // are put into the query string as they are.
                    val cursor = afterId?.let { "&after_id=" + URLEncoder.encode(it, "UTF-8") }
                    // The path already holds a query, so validBaseUrl's ban on queries in the base
                    // URL keeps the final URL well formed.
                    connection = open(config, "models?limit=100" + (cursor ?: ""), "GET")
                    val code = connection.responseCode
                    if (code in 200..299) {
                        val root = JsonMini.parse(
                            connection.inputStream.bufferedReader().use { it.readText() }
                        ).asObject()?.entries ?: throw IllegalStateException("Expected model list object")
                        val data = root["data"]?.asArray()?.items
                            ?: throw IllegalStateException("Missing model data array")
                        // Entries without a non-blank string id are skipped silently rather than
                        // failing the page.
                        data.forEach { item ->
                            item.asObject()?.entries?.get("id")?.asString()?.trim()
                                ?.takeIf(String::isNotBlank)
                                ?.let { models.add(it) }
                        }
                        // A missing or non-boolean has_more counts as false and ends paging.
                        hasMore = (root["has_more"] as? JsonValue.JBool)?.value == true
                        afterId = root["last_id"]?.asString()?.takeIf(String::isNotBlank)
                        // has_more without a cursor would make the next request fetch page one
                        // again, so it is turned into a parse error.
                        if (hasMore && afterId == null) {
                            error = AppError.Parse("Model list pagination cursor is missing")
                        }
                    } else {
                        error = httpError(
                            code,
                            readError(
                                connection,
                                config.apiKey,
                                config.customHeaders.values
                            ),
                            connection.getHeaderField("Retry-After")
                        )
                    }
                } catch (e: SocketTimeoutException) {
                    // SocketTimeoutException is an IOException, so it has to be caught first to be
                    // reported as a timeout rather than a connection failure.
                    error = AppError.Network(
                        "Model list request timed out",
                        e,
                        NetworkFailureKind.TIMEOUT
                    )
                } catch (e: IOException) {
                    error = AppError.Network(
                        sanitize(
                            e.message ?: "",
                            config.apiKey,
                            config.customHeaders.values
                        ),
                        e,
                        NetworkFailureKind.CONNECTION
                    )
                } catch (e: Exception) {
                    // Catches the IllegalStateException thrown for a malformed list body, along
                    // with any other parse failure.
                    error = AppError.Parse(
                        sanitize(
                            e.message ?: "Could not read model list",
                            config.apiKey,
                            config.customHeaders.values
                        ),
                        e
                    )
                } finally {
                    connection?.disconnect()
                }
            }
            // Copied to a val so the when can smart-cast it.
            val failure = error
            // If the third page still reports has_more, the loop stops anyway and the IDs gathered
            // so far come back as a success.
            when {
                failure != null -> AppResult.failure(failure)
                models.isEmpty() -> AppResult.failure(AppError.Parse("Anthropic returned no model IDs"))
                else -> AppResult.Success(models.toList())
            }
        }
    }

    /**
     * Shared by every chat entry point; streaming picks the SSE path, and the callbacks are
     * invoked on the IO thread that runs the request.
     */
    private suspend fun perform(
        messages: List<ChatMessage>,
        streaming: Boolean,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit
    ): AppResult<String> {
        val config = configProvider() ?: return AppResult.failure(
            AppError.Configuration("AI 服务未配置：请检查 Base URL、模型名和 API Key")
        )
        if (!config.isConfigured || !validBaseUrl(config.baseUrl)) {
            return AppResult.failure(
                AppError.Configuration("Anthropic 配置无效，请检查 Base URL、模型名和 API Key")
            )
        }
        // Bridges the blocking request into a cancellable suspension so cancelling the caller can
        // abort a read that is in progress.
        return suspendCancellableCoroutine { continuation ->
            val active = AtomicReference<HttpURLConnection?>(null)
            continuation.invokeOnCancellation { active.get()?.disconnect() }
            Dispatchers.IO.dispatch(
                continuation.context,
                Runnable {
                    // The coroutine may already have been cancelled before the worker started, in
                    // which case nothing is sent.
                    if (!continuation.isActive) return@Runnable
                    onPhase(AiRequestPhase.REQUESTING)
                    val result: AppResult<String> = try {
                        val connection = open(config, "messages", "POST")
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        if (streaming) {
                            // This replaces the JSON Accept header that open set, since
                            // setRequestProperty overwrites a header of the same name.
                            connection.setRequestProperty("Accept", "text/event-stream")
                        }
                        active.set(connection)
                        // Cancellation may have fired before active was set, when the handler saw
                        // null, so this second check closes that gap.
                        if (!continuation.isActive) {
                            connection.disconnect()
                            return@Runnable
                        }
                        connection.outputStream.use {
                            it.write(
                                AnthropicWire.buildRequestBody(
                                    messages = messages,
                                    model = config.model,
                                    stream = streaming,
                                    temperature = config.temperature,
                                    maxOutputTokens = config.maxOutputTokens,
                                    systemInstruction = config.systemInstruction,
                                    reasoningEffort = config.reasoningEffort
                                ).toByteArray(Charsets.UTF_8)
                            )
                        }
                        // Reading the status sends the body and blocks until the headers arrive,
                        // which is why RECEIVING_REPLY is reported only afterwards, for errors as
                        // well.
                        val code = connection.responseCode
                        onPhase(AiRequestPhase.RECEIVING_REPLY)
                        if (code !in 200..299) {
                            AppResult.failure<String>(
                                httpError(
                                    code = code,
                                    message = readError(
                                        connection,
                                        config.apiKey,
                                        config.customHeaders.values
                                    ),
                                    retryAfter = connection.getHeaderField("Retry-After")
                                )
                            )
                        } else if (streaming) {
                            val builder = StringBuilder()
                            // streamReply returns whether the stream reached its end marker; each
                            // delta is both collected and forwarded right away.
                            val completed = connection.inputStream.bufferedReader()
                                .use { reader ->
                                    AnthropicWire.streamReply(reader, onUsage) { delta ->
                                        builder.append(delta)
                                        onDelta(delta)
                                    }
                                }
                            when {
                                // Deltas already given to onDelta are not withdrawn when the
                                // stream breaks off early; the caller just gets a connection
                                // failure.
                                !completed -> AppResult.failure(
                                    AppError.Network(
                                        "Anthropic stream ended before completion",
                                        null,
                                        NetworkFailureKind.CONNECTION
                                    )
                                )

                                // A stream that completes but yields only whitespace counts as a
                                // failure, not an empty success.
                                builder.isBlank() ->
                                    AppResult.failure(AppError.Parse("Empty assistant response"))

                                else ->
                                    AppResult.success(builder.toString())
                            }
                        } else {
                            val body = connection.inputStream.bufferedReader()
                                .use { it.readText() }
                            // Usage is reported only when the body carries it, and onUsage runs
                            // before the result is delivered.
                            val (reply, usage) = AnthropicWire.extractReply(body)
                            if (usage != null) onUsage(usage)
                            AppResult.success(reply)
                        }
                    } catch (throwable: CancellationException) {
                        // Rethrown so cancellation is not turned into a parse failure by the
                        // catch-all below.
                        throw throwable
                    } catch (throwable: SocketTimeoutException) {
                        AppResult.failure(
                            AppError.Network(
                                "Request timed out",
                                throwable,
                                NetworkFailureKind.TIMEOUT
                            )
                        )
                    } catch (throwable: IOException) {
                        AppResult.failure(
                            AppError.Network(
                                sanitize(
                                    throwable.message ?: "",
                                    config.apiKey,
                                    config.customHeaders.values
                                ),
                                throwable,
                                NetworkFailureKind.CONNECTION
                            )
                        )
                    } catch (throwable: TimeoutException) {
                        AppResult.failure(
                            AppError.Network(
                                "Request timed out",
                                throwable,
                                NetworkFailureKind.TIMEOUT
                            )
                        )
                    } catch (throwable: Exception) {
                        // Anything else, such as a body AnthropicWire can't decode, becomes a
                        // parse error with a sanitized message.
                        AppResult.failure(
                            AppError.Parse(
                                sanitize(
                                    throwable.message ?: "Invalid Anthropic response",
                                    config.apiKey,
                                    config.customHeaders.values
                                ),
                                throwable
                            )
                        )
                    } finally {
                        // getAndSet clears the slot so the cancellation handler finds nothing left
                        // to disconnect after the worker is finished.
                        active.getAndSet(null)?.disconnect()
                    }
                    // A cancelled continuation is not resumed; the caller has already been given
                    // the cancellation.
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            )
        }
    }

    /**
     * Runs a single request on the IO dispatcher and turns exceptions into fixed, unsanitized
     * messages, which never include exception text.
     */
    private suspend fun withConnection(
        config: AiChatConfig,
        path: String,
        method: String,
        block: (HttpURLConnection) -> AppResult<Unit>
    ): AppResult<Unit> = withContext(Dispatchers.IO) {
        // Declared outside the try so the finally block can disconnect it even when block throws.
        var connection: HttpURLConnection? = null
        try {
            connection = open(config, path, method)
            block(connection)
        } catch (e: SocketTimeoutException) {
            AppResult.failure(
                AppError.Network(
                    "Connection test timed out",
                    e,
                    NetworkFailureKind.TIMEOUT
                )
            )
        } catch (e: IOException) {
            AppResult.failure(
                AppError.Network(
                    "Could not reach Anthropic",
                    e,
                    NetworkFailureKind.CONNECTION
                )
            )
        } catch (e: Exception) {
            AppResult.failure(AppError.Unknown("Connection test failed", e))
        } finally {
            connection?.disconnect()
        }
    }

    private fun open(
        config: AiChatConfig,
        path: String,
        method: String
    ): HttpURLConnection {
        val connection = URL(
            "${config.baseUrl.trimEnd('/')}/$path"
        ).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("x-api-key", config.apiKey)
        // The version header is sent on every request, including the models calls.
        connection.setRequestProperty("anthropic-version", API_VERSION)
        connection.setRequestProperty("Accept", "application/json")
        // Custom headers go last, so one with the same name overrides x-api-key, anthropic-version
        // or Accept.
        config.customHeaders.forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        return connection
    }

    private fun readError(
        connection: HttpURLConnection,
        apiKey: String,
        customSecrets: Collection<String>
    ): String {
        // At most 1,500 characters are read, so a long error body may be cut off mid-JSON; parsing
        // then fails and the fallback below applies.
        val raw = connection.errorStream?.bufferedReader()?.use { it.readText().take(1_500) }
        val body = sanitize(raw.orEmpty(), apiKey, customSecrets)
        // Takes error.message from a JSON error body, or else the first 300 characters of the
        // sanitized text, and the text is always sanitized before parsing.
        return runCatching {
            JsonMini.parse(body).asObject()
                ?.entries?.get("error")?.asObject()
                ?.entries?.get("message")?.asString()
                ?: body.take(300)
        }.getOrElse { body.take(300) }
    }

    /**
     * Redacts header-style API keys, bearer tokens, the configured key and every non-blank custom
     * header value, since any of them may be a credential.
     */
    private fun sanitize(
        message: String,
        key: String,
        customSecrets: Collection<String> = emptyList()
    ): String = message.replace(Regex("(?i)x-api-key\\s*:\\s*[^\\s,;]+"), "[redacted credentials]")
        .replace(Regex("(?i)bearer\\s+[A-Za-z0-9._~+/-]+=*"), "Bearer [redacted]")
        .let { sanitized -> if (key.isBlank()) sanitized else sanitized.replace(key, "[redacted]") }
        .let { sanitized ->
            customSecrets
                .filter(String::isNotBlank)
                .fold(sanitized) { text, secret -> text.replace(secret, "[redacted]") }
        }

    private fun validBaseUrl(value: String): Boolean = runCatching {
        // URI throws on malformed input, and runCatching turns that into false.
        val uri = URI(value.trim())
        uri.isAbsolute && uri.scheme.lowercase() in setOf("http", "https") &&
            !uri.host.isNullOrBlank() && uri.userInfo == null &&
            uri.query == null && uri.fragment == null
    }.getOrDefault(false)

    /**
     * Maps a status to an error type; Retry-After is parsed up front but is used only for 429.
     */
    private fun httpError(code: Int, message: String, retryAfter: String?): AppError {
        val delay = RetryAfter.parse(retryAfter)
        return when (code) {
            401, 403 -> AppError.Auth(message, statusCode = code)
            429 -> AppError.RateLimited(message, retryAfterSeconds = delay, statusCode = code)
            in 500..599, 529 -> AppError.Server(message, statusCode = code)
            else -> if (message.contains("model", ignoreCase = true)) {
                AppError.ModelUnavailable(message, code)
            } else {
                AppError.Http("HTTP $code: $message", code)
            }
        }
    }

    companion object {
        /**
         * Sent as the anthropic-version header on every request built by open.
         */
        private const val API_VERSION = "2023-06-01"
    }
}
