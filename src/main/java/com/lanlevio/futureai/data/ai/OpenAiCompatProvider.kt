package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.core.common.NetworkFailureKind
import com.lanlevio.futureai.core.common.RetryAfter
import com.lanlevio.futureai.core.common.toAppError
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.AiRequestPhase
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

/** Calls an OpenAI-compatible chat-completions endpoint, with or without streaming output. */
class OpenAiCompatProvider(
    private val configProvider: () -> AiChatConfig?,
    internal val connectTimeoutMs: Int = 15_000,
    internal val readTimeoutMs: Int = 60_000,
) : AiProvider {

    /**
     * Runs a non-streaming request with a no-op phase callback, so callers get only the final
     * reply text or a failure.
     */
    override suspend fun complete(messages: List<ChatMessage>): AppResult<String> = complete(
        messages = messages,
        onPhase = {},
    )

    /**
     * Goes through perform with streaming off; token usage parsed from the response body is
     * dropped because onUsage is a no-op here.
     */
    override suspend fun complete(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
    ): AppResult<String> = perform(
        messages = messages,
        streaming = false,
        onPhase = onPhase,
        onDelta = {},
        onUsage = {},
    )

    /**
     * Streams the reply: every delta goes to onDelta as it arrives, and the joined text is
     * returned at the end. Token usage is not reported.
     */
    override suspend fun stream(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
    ): AppResult<String> = perform(
        messages = messages,
        streaming = true,
        onPhase = onPhase,
        onDelta = onDelta,
        onUsage = {},
    )

    /**
     * Same as stream, but usage reported by the stream reaches onUsage. perform only asks for
     * usage in the stream when the base URL is https on api.openai.com.
     */
    override suspend fun streamWithUsage(
        messages: List<ChatMessage>,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit,
    ): AppResult<String> = perform(
        messages = messages,
        streaming = true,
        onPhase = onPhase,
        onDelta = onDelta,
        onUsage = onUsage,
    )

    /**
     * Sends one small test chat request to check that the base URL, key and model work, and maps
     * the outcome to Success(Unit) or a typed failure.
     */
    override suspend fun testConnection(): AppResult<Unit> {
        val config = configProvider()
            ?: return AppResult.Failure(
                AppError.Configuration("AI 服务未配置：请检查 Base URL、模型名和 API Key")
            )
        // A config that is present but incomplete, or whose base URL fails isValidBaseUrl, is
        // rejected before any network work.
        if (!config.isConfigured || !isValidBaseUrl(config.baseUrl)) {
            return AppResult.Failure(
                AppError.Configuration("AI 配置无效，请检查 Base URL、模型名和 API Key")
            )
        }

        // Blocking HttpURLConnection calls run on the IO dispatcher so the caller's thread is not
        // blocked.
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                connection = (
                    URL("${config.baseUrl.trimEnd('/')}/chat/completions")
                        .openConnection() as HttpURLConnection
                    ).apply {
                    requestMethod = "POST"
                    // Timeouts from the config win; when they are null, the constructor defaults
                    // are used (15 000 ms to connect, 60 000 ms to read).
                    connectTimeout = config.connectTimeoutMs ?: connectTimeoutMs
                    readTimeout = config.readTimeoutMs ?: readTimeoutMs
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer ${config.apiKey}")
                    // Custom headers are set after the standard ones, so a custom header with the
                    // same name replaces, for example, Authorization.
                    applyCustomHeaders(config)
                }
                // Writing the body and closing the stream sends the request. responseCode on the
                // next line blocks until the status line arrives.
                connection.outputStream.use { output ->
                    output.write(OpenAiWire.buildTestRequestBody(config.model).toByteArray(Charsets.UTF_8))
                }
                val code = connection.responseCode
                // On 2xx the body comes from inputStream. Otherwise it comes from errorStream,
                // which may be null; a null stream gives an empty string.
                val body = if (code in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }
                return@withContext if (code in 200..299) {
                    // A 2xx status is not enough on its own: this call throws
                    // ResponseParseException for a body it rejects, and the catch below turns that
                    // into AppError.Parse.
                    OpenAiWire.validateConnectionResponse(body)
                    AppResult.Success(Unit)
                } else {
                    AppResult.Failure(
                        mapHttpError(
                            code = code,
                            message = sanitize(OpenAiWire.extractErrorMessage(body), config.apiKey, config.customHeaders.values),
                            retryAfterSeconds = RetryAfter.parse(connection.getHeaderField("Retry-After")),
                        )
                    )
                }
            } catch (error: OpenAiWire.ResponseParseException) {
                // Catch order matters: SocketTimeoutException is an IOException, so it must come
                // before the IOException branch to be reported as TIMEOUT rather than CONNECTION.
                AppResult.Failure(AppError.Parse(error.message ?: "AI 响应格式无效", error))
            } catch (error: SocketTimeoutException) {
                AppResult.Failure(AppError.Network("Request timed out", error, NetworkFailureKind.TIMEOUT))
            } catch (error: IOException) {
                AppResult.Failure(
                    AppError.Network(
                        sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values),
                        error,
                        NetworkFailureKind.CONNECTION,
                    )
                )
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being wrapped by the
                // generic Exception branch below.
                throw error
            } catch (error: Exception) {
                AppResult.Failure(
                    AppError.Unknown(
                        sanitize(error.message ?: "Unexpected error", config.apiKey, config.customHeaders.values),
                        error,
                    )
                )
            } finally {
                // Runs on every path, including early returns from withContext, so the connection
                // is always released.
                connection?.disconnect()
            }
        }
    }

    /**
     * Fetches the model ids from the models endpoint and returns them sorted. Setup, HTTP errors
     * and exceptions are handled the same way as in testConnection.
     */
    override suspend fun listModels(): AppResult<List<String>> {
        val config = configProvider()
            ?: return AppResult.Failure(AppError.Configuration("AI 服务未配置"))
        if (!config.isConfigured || !isValidBaseUrl(config.baseUrl)) {
            return AppResult.Failure(AppError.Configuration("AI 配置无效"))
        }

        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                connection = (
                    URL("${config.baseUrl.trimEnd('/')}/models")
                        .openConnection() as HttpURLConnection
                    ).apply {
                    requestMethod = "GET"
                    connectTimeout = config.connectTimeoutMs ?: connectTimeoutMs
                    readTimeout = config.readTimeoutMs ?: readTimeoutMs
                    // With redirects off, a 3xx reply reaches the non-2xx branch and, through
                    // mapHttpError, becomes a failure; the request is not resent to another host.
                    instanceFollowRedirects = false
                    setRequestProperty("Authorization", "Bearer ${config.apiKey}")
                    applyCustomHeaders(config)
                }
                val code = connection.responseCode
                val body = if (code in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }
                if (code !in 200..299) {
                    return@withContext AppResult.Failure(
                        mapHttpError(
                            code = code,
                            message = sanitize(
                                OpenAiWire.extractErrorMessage(body),
                                config.apiKey,
                                config.customHeaders.values,
                            ),
                            retryAfterSeconds = RetryAfter.parse(connection.getHeaderField("Retry-After")),
                        )
                    )
                }
                // A body with no model list gives an empty list rather than a failure; ids are
                // sorted in natural String order, so "b" comes before "a-2"? No: "a-2" comes
                // before "b".
                AppResult.Success(OpenAiWire.extractModelIds(body).orEmpty().sorted())
            } catch (error: SocketTimeoutException) {
                AppResult.Failure(AppError.Network("Request timed out", error, NetworkFailureKind.TIMEOUT))
            } catch (error: IOException) {
                AppResult.Failure(
                    AppError.Network(
                        sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values),
                        error,
                        NetworkFailureKind.CONNECTION,
                    )
                )
            } catch (error: Exception) {
                AppResult.Failure(
                    AppError.Unknown(
                        sanitize(error.message ?: "Unexpected error", config.apiKey, config.customHeaders.values),
                        error,
                    )
                )
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Checks the config, then runs execute on an IO thread inside a cancellable suspension.
     * Cancelling the coroutine disconnects the live connection, which unblocks the worker's
     * blocking read.
     */
    private suspend fun perform(
        messages: List<ChatMessage>,
        streaming: Boolean,
        onPhase: (AiRequestPhase) -> Unit,
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit,
    ): AppResult<String> {
        // Three separate checks give the user distinct messages: no config, incomplete config, or
        // a base URL that is not an absolute http/https address.
        val config = configProvider()
            ?: return AppResult.Failure(
                AppError.Configuration("AI 服务未配置：请检查 Base URL、模型名和 API Key")
            )
        if (!config.isConfigured) {
            return AppResult.Failure(
                AppError.Configuration("AI 服务未配置：请检查 Base URL、模型名和 API Key")
            )
        }
        if (!isValidBaseUrl(config.baseUrl)) {
            return AppResult.Failure(
                AppError.Configuration("Base URL 格式无效：请输入 http 或 https 接口地址")
            )
        }

        return suspendCancellableCoroutine { continuation ->
            val connectionRef = AtomicReference<HttpURLConnection?>(null)
            // getAndSet(null) takes the connection out of the reference at most once, so this path
            // disconnects it once. If execute has not stored a connection yet, this finds null,
            // and execute's own isActive check covers that case.
            continuation.invokeOnCancellation {
                connectionRef.getAndSet(null)?.disconnect()
            }
            // The blocking work is dispatched directly as a Runnable instead of through
            // withContext, so this suspension stays cancellable while the worker thread blocks.
            Dispatchers.IO.dispatch(
                context = continuation.context,
                block = java.lang.Runnable {
                    // Skips all network work if cancellation happened before the task was
                    // scheduled.
                    if (!continuation.isActive) return@Runnable
                    val result = execute(
                        config = config,
                        messages = messages,
                        connectionRef = connectionRef,
                        isActive = { continuation.isActive },
                        streaming = streaming,
                        onDelta = onDelta,
                        onUsage = onUsage,
                        onResponseReceived = { onPhase(AiRequestPhase.RECEIVING_REPLY) },
                    )
                    // After cancellation the continuation has already finished with a
                    // CancellationException, so a late result is dropped instead of resumed a
                    // second time.
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            )
        }
    }

    /**
     * Does the blocking request on the calling thread and always returns an AppResult.
     * connectionRef exposes the live connection for cancellation, and isActive lets the caller
     * stop before the request is sent.
     */
    internal fun execute(
        config: AiChatConfig,
        messages: List<ChatMessage>,
        connectionRef: AtomicReference<HttpURLConnection?>,
        isActive: () -> Boolean,
        streaming: Boolean,
        onDelta: (String) -> Unit,
        onUsage: (AiTokenUsage) -> Unit,
        onResponseReceived: () -> Unit,
    ): AppResult<String> {
        var connection: HttpURLConnection
        try {
        connection = (
            URL("${config.baseUrl.trimEnd('/')}/chat/completions")
                .openConnection() as HttpURLConnection
            ).apply {
            requestMethod = "POST"
            connectTimeout = config.connectTimeoutMs ?: this@OpenAiCompatProvider.connectTimeoutMs
            readTimeout = config.readTimeoutMs ?: this@OpenAiCompatProvider.readTimeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            if (streaming) setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            applyCustomHeaders(config)
        }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Setup errors are converted with toAppError and then redacted, because messages from
            // URL or header setup may contain the key or custom header values.
            return AppResult.Failure(sanitizeError(error.toAppError(), config))
        }

        // The connection is published before the isActive check. A cancellation that lands after
        // this line sees it through connectionRef; one that landed earlier is caught by the check
        // below.
        connectionRef.set(connection)
        if (!isActive()) {
            connection.disconnect()
            return AppResult.Failure(AppError.Cancelled)
        }

        return try {
        connection.let {
            // Stream usage reporting is only requested from the official OpenAI host.
            val directOpenAi = streaming && runCatching {
                val url = URL(config.baseUrl)
                url.protocol.equals("https", ignoreCase = true) && url.host.equals("api.openai.com", ignoreCase = true)
            }.getOrDefault(false)
            // Temperature is left out whenever reasoningEffort is set; for example, effort "low"
            // with temperature 0.7 sends no temperature.
            val body = OpenAiWire.buildRequestBody(
                messages = messages,
                model = config.model,
                stream = streaming,
                temperature = config.temperature.takeIf { config.reasoningEffort == null },
                maxOutputTokens = config.maxOutputTokens,
                systemInstruction = config.systemInstruction,
                reasoningEffort = config.reasoningEffort,
                serviceTier = config.serviceTier,
                thinkingBudget = config.thinkingBudget,
                enableThinking = config.enableThinking,
                includeStreamUsage = directOpenAi,
            )
            it.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = it.responseCode
            // Called right after responseCode returns, so the phase switches to RECEIVING_REPLY
            // for both success and error statuses once headers have arrived.
            onResponseReceived()

            if (code in 200..299) {
                if (streaming) {
                    val builder = StringBuilder()
                    // Each delta is appended to the builder and forwarded to onDelta in the same
                    // order, so the returned text equals the concatenation of everything the
                    // caller saw.
                    val completed = it.inputStream.bufferedReader().use { reader ->
                        OpenAiWire.streamReply(reader, onUsage) { delta ->
                            builder.append(delta)
                            onDelta(delta)
                        }
                    }
                    // streamReply returns false when the stream stops before completion. The
                    // result is then a CONNECTION failure, even though partial deltas were already
                    // delivered to onDelta.
                    if (!completed) {
                        return@let AppResult.Failure(
                            AppError.Network("AI stream ended before completion", null, NetworkFailureKind.CONNECTION)
                        )
                    }
                    // A completed stream with only whitespace, such as "\n ", counts as a parse
                    // failure rather than an empty success.
                    if (builder.isBlank()) {
                        return@let AppResult.Failure(AppError.Parse("Empty assistant response"))
                    }
                    return@let AppResult.Success(builder.toString())
                }
                val body = it.inputStream.bufferedReader().readText()
                return@let try {
                    // Usage is reported before content is extracted, so onUsage may already have
                    // run when extractReplyContent throws and the result is a Parse failure.
                    OpenAiWire.extractTokenUsage(body)?.let(onUsage)
                    AppResult.Success(OpenAiWire.extractReplyContent(body))
                } catch (error: OpenAiWire.ResponseParseException) {
                    AppResult.Failure(AppError.Parse(error.message, error))
                }
            }

            val errorBody = it.errorStream
                ?.bufferedReader()
                ?.readText()
                .orEmpty()
            // The raw error body is redacted before the message is extracted, and the extracted
            // message is redacted again, so secrets are removed from both the input and the output
            // of extractErrorMessage.
            val message = sanitize(errorBody, config.apiKey, config.customHeaders.values)
                .let(OpenAiWire::extractErrorMessage)
                .let { value -> sanitize(value, config.apiKey, config.customHeaders.values) }
            // The Retry-After header is parsed here but used only when mapHttpError builds a
            // RateLimited error for status 429.
            val retryAfterSeconds = RetryAfter.parse(it.getHeaderField("Retry-After"))
            AppResult.Failure(
                mapHttpError(code, message, retryAfterSeconds)
            )
            }
        } catch (error: CancellationException) {
            // Lets coroutine cancellation escape; every other exception below becomes a failure
            // value.
            throw error
        } catch (error: OpenAiWire.ResponseParseException) {
            AppResult.Failure(AppError.Parse(error.message, error))
        } catch (error: SocketTimeoutException) {
            AppResult.Failure(
                AppError.Network("Request timed out", error, NetworkFailureKind.TIMEOUT)
            )
        } catch (error: IOException) {
            AppResult.Failure(
                AppError.Network(sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values), error, NetworkFailureKind.CONNECTION)
            )
        } catch (error: TimeoutException) {
            AppResult.Failure(
                AppError.Network("Request timed out", error, NetworkFailureKind.TIMEOUT)
            )
        } catch (error: Exception) {
            AppResult.Failure(
                AppError.Unknown(
                    sanitize(error.message ?: "Unexpected error", config.apiKey, config.customHeaders.values),
                    error,
                )
            )
        } finally {
            // disconnect releases the connection on every exit path. compareAndSet then clears the
            // reference only if it still holds this connection, so a cancellation arriving
            // afterwards has nothing to disconnect.
            connection.disconnect()
            connectionRef.compareAndSet(connection, null)
        }
    }

    /**
     * Copies every configured custom header onto the request as-is, replacing any header of the
     * same name that was set earlier.
     */
    internal fun HttpURLConnection.applyCustomHeaders(config: AiChatConfig) {
        config.customHeaders.forEach { (key, value) -> setRequestProperty(key, value) }
    }

    /**
     * Rebuilds each error type with its message redacted. The when is an expression, so any new
     * AppError subtype needs its own branch here.
     */
    private fun sanitizeError(error: AppError, config: AiChatConfig): AppError = when (error) {
        is AppError.Network -> error.copy(message = sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values))
        is AppError.Configuration -> error.copy(message = sanitize(error.message, config.apiKey, config.customHeaders.values))
        is AppError.ModelUnavailable -> error.copy(message = sanitize(error.message, config.apiKey, config.customHeaders.values))
        is AppError.Http -> error.copy(message = sanitize(error.message, config.apiKey, config.customHeaders.values))
        is AppError.Auth -> error.copy(message = sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values))
        is AppError.RateLimited -> error.copy(message = sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values))
        is AppError.Server -> error.copy(message = sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values))
        is AppError.Parse -> error.copy(message = sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values))
        is AppError.Unknown -> error.copy(message = sanitize(error.message.orEmpty(), config.apiKey, config.customHeaders.values))
        // Cancelled has no message to redact and is returned unchanged.
        AppError.Cancelled -> error
    }

    /**
     * Removes credentials from text shown to users: bearer tokens in any form, the configured API
     * key, and every non-blank custom header value.
     */
    internal fun sanitize(
        message: String,
        apiKey: String,
        customSecrets: Collection<String> = emptyList(),
    ): String {
        // The first pattern replaces a whole "Authorization: Bearer abc123" with "[redacted
        // credentials]". The second catches other "bearer abc.def==" forms, ignoring case, and
        // leaves "Bearer [redacted]".
        val withoutAuthorization = message
            .replace(Regex("(?i)authorization\\s*:\\s*bearer\\s+[^\\s,;]+"), "[redacted credentials]")
            .replace(Regex("(?i)bearer\\s+[A-Za-z0-9._~+/-]+=*"), "Bearer [redacted]")
        // A blank key is skipped, because replacing an empty string would insert the marker
        // between every character.
        val withoutConfiguredKey = if (apiKey.isBlank()) {
            withoutAuthorization
        } else {
            withoutAuthorization.replace(apiKey, "[redacted]")
        }
        // Blank custom values are filtered out for the same reason. Each remaining value is
        // replaced in turn across the whole message.
        return customSecrets.filter { it.isNotBlank() }.fold(withoutConfiguredKey) { current, secret -> current.replace(secret, "[redacted]") }
    }

    private fun isValidBaseUrl(baseUrl: String): Boolean = runCatching {
        val uri = URI(baseUrl.trim())
        // isAbsolute is checked first, so scheme is non-null when it is lowercased. Host is null
        // for URIs such as "http:/path", which are rejected by the next check.
        uri.isAbsolute &&
            uri.scheme.lowercase(Locale.ROOT) in setOf("http", "https") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null
    }.getOrDefault(false)

    companion object {
        // Maps an HTTP status and its cleaned message to a typed AppError. The status checks come
        // before the text check, so the same message can lead to different types depending on the
        // code.
        fun mapHttpError(code: Int, message: String, retryAfterSeconds: Long? = null): AppError {
            // The message must mention "model" and one of the listed phrases. For example, "The
            // model x does not exist" matches, while "Resource not found" does not.
            val modelUnavailable = message.contains("model", ignoreCase = true) &&
                listOf("not found", "does not exist", "doesn't exist", "unavailable", "unsupported")
                    .any { message.contains(it, ignoreCase = true) }
            // With the message above, status 404 gives ModelUnavailable and 500 gives Server,
            // because the 5xx branch comes first. Status 400 "bad request" gives Http with message
            // "HTTP 400: bad request".
            return when {
                code == 401 || code == 403 -> AppError.Auth(message = message, statusCode = code)
                code == 429 -> AppError.RateLimited(message = message, retryAfterSeconds = retryAfterSeconds, statusCode = code)
                code in 500..599 -> AppError.Server(message = message, statusCode = code)
                modelUnavailable -> AppError.ModelUnavailable(message = message, statusCode = code)
                else -> AppError.Http(message = "HTTP $code: $message", statusCode = code)
            }
        }
    }
}
