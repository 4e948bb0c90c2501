/*
 * Sends chat messages to a Gemini generateContent or streamGenerateContent endpoint over
 * HttpURLConnection and returns the reply text as an AppResult. Every completion and streaming
 * entry point funnels into perform, which validates the config and then runs the blocking request
 * on Dispatchers.IO inside a suspendCancellableCoroutine. Cancelling the coroutine disconnects the
 * connection held in a shared AtomicReference. GeminiGenerateContentWire builds the request body
 * and parses replies, and model listing is delegated to GeminiInteractionsProvider. Error bodies
 * and exception messages have the API key and custom header values scrubbed before they reach
 * AppError.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

/**
 * configProvider is called again on every request, so config changes take effect without
 * rebuilding the provider; the two timeouts are in milliseconds and are also handed to
 * GeminiInteractionsProvider.
 */
class GeminiGenerateContentProvider(
    private val configProvider: () -> AiChatConfig?,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 90_000,
) : AiProvider {
    override suspend fun complete(messages: List<ChatMessage>): AppResult<String> = complete(messages) {}
    /**
     * Non-streaming path: the delta and usage callbacks are no-ops, so usage parsed from the reply
     * is discarded here.
     */
    override suspend fun complete(messages: List<ChatMessage>, onPhase: (AiRequestPhase) -> Unit): AppResult<String> = perform(messages, false, onPhase, {}, {})
    override suspend fun stream(messages: List<ChatMessage>, onPhase: (AiRequestPhase) -> Unit, onDelta: (String) -> Unit): AppResult<String> = perform(messages, true, onPhase, onDelta, {})
    override suspend fun streamWithUsage(messages: List<ChatMessage>, onPhase: (AiRequestPhase) -> Unit, onDelta: (String) -> Unit, onUsage: (AiTokenUsage) -> Unit): AppResult<String> = perform(messages, true, onPhase, onDelta, onUsage)
    /**
     * A connection test counts as passed whenever listing models succeeds; the returned list
     * itself is dropped.
     */
    override suspend fun testConnection(): AppResult<Unit> =
        when (val result = GeminiInteractionsProvider(configProvider, connectTimeoutMs, readTimeoutMs).listModels()) {
            is AppResult.Success -> AppResult.Success(Unit)
            is AppResult.Failure -> AppResult.Failure(result.error)
        }
    override suspend fun listModels(): AppResult<List<String>> = GeminiInteractionsProvider(configProvider, connectTimeoutMs, readTimeoutMs).listModels()

    private suspend fun perform(messages: List<ChatMessage>, streaming: Boolean, onPhase: (AiRequestPhase) -> Unit, onDelta: (String) -> Unit, onUsage: (AiTokenUsage) -> Unit): AppResult<String> {
        // Any blank base URL, model or key, or a base URL rejected by validBaseUrl, fails with
        // Configuration before any network call.
        val config = configProvider()?.takeIf { it.baseUrl.isNotBlank() && it.model.isNotBlank() && it.apiKey.isNotBlank() && validBaseUrl(it.baseUrl) } ?: return AppResult.failure(AppError.Configuration("Gemini Base URL、模型或 API Key 无效"))
        return suspendCancellableCoroutine { continuation ->
            // Holds the in-flight connection so cancellation can abort the blocking I/O.
            val active = AtomicReference<HttpURLConnection?>(null)
            // Disconnecting makes the blocking read on the worker thread fail with an IOException,
            // which is caught below; the later resume is skipped because the continuation is no
            // longer active.
            continuation.invokeOnCancellation { active.get()?.disconnect() }
            Dispatchers.IO.dispatch(continuation.context, Runnable {
                // Covers a cancellation that arrives before the worker thread starts.
                if (!continuation.isActive) {
                    return@Runnable
                }
                onPhase(AiRequestPhase.REQUESTING)
                val result = try {
                    // A "models/" prefix is removed so it is not doubled in the path; URLEncoder
                    // encodes spaces as "+", which is valid only in queries, so "my model" becomes
                    // "my%20model".
                    val encodedModel = URLEncoder.encode(config.model.removePrefix("models/"), "UTF-8").replace("+", "%20")
                    val method = if (streaming) "streamGenerateContent?alt=sse" else "generateContent"
                    val connection = open(config, "models/$encodedModel:$method", "POST")
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    if (streaming) connection.setRequestProperty("Accept", "text/event-stream")
                    // The connection is published before the isActive check so a cancellation
                    // after this point can disconnect it, while the check catches one that
                    // happened before.
                    active.set(connection)
                    if (!continuation.isActive) {
                        connection.disconnect(); return@Runnable
                    }
                    val body = GeminiGenerateContentWire.buildRequestBody(messages, config.temperature, config.maxOutputTokens, config.systemInstruction, config.model, config.reasoningEffort, config.serviceTier)
                    // Writing the body sends the request; reading responseCode then waits for the
                    // status line.
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    val code = connection.responseCode
                    onPhase(AiRequestPhase.RECEIVING_REPLY)
                    if (code !in 200..299) AppResult.failure(httpError(code, errorMessage(connection, config.apiKey, config.customHeaders.values)))
                    else if (streaming) {
                        val value = StringBuilder()
                        // streamReply reports whether the stream reached a proper end; each delta
                        // is both accumulated and forwarded to the caller.
                        val complete = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                            GeminiGenerateContentWire.streamReply(reader, onUsage) { delta -> value.append(delta); onDelta(delta) }
                        }
                        when {
                            // A stream cut off early is treated as a connection failure, even if
                            // some text was already delivered through onDelta.
                            !complete -> AppResult.failure(AppError.Network("Gemini stream ended before completion", null, NetworkFailureKind.CONNECTION))
                            value.isBlank() -> AppResult.failure(AppError.Parse("Empty assistant response"))
                            else -> AppResult.Success(value.toString())
                        }
                    } else {
                        val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // Usage, when present, is reported before success is returned.
                        val (reply, usage) = GeminiGenerateContentWire.extractReply(text)
                        usage?.let(onUsage); AppResult.Success(reply)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: SocketTimeoutException) {
                    AppResult.failure(AppError.Network("Gemini request timed out", e, NetworkFailureKind.TIMEOUT))
                } catch (e: IOException) {
                    AppResult.failure(AppError.Network(sanitize(e.message.orEmpty(), config.apiKey, config.customHeaders.values), e, NetworkFailureKind.CONNECTION))
                } catch (e: TimeoutException) {
                    AppResult.failure(AppError.Network("Gemini request timed out", e, NetworkFailureKind.TIMEOUT))
                } catch (e: Exception) {
                    AppResult.failure(AppError.Parse(sanitize(e.message ?: "Invalid Gemini response", config.apiKey, config.customHeaders.values), e))
                } finally {
                    // Clearing the reference before disconnecting stops the cancellation handler
                    // from touching a finished connection.
                    active.getAndSet(null)?.disconnect()
                }
                // Resuming is guarded because a cancelled continuation has already completed.
                if (continuation.isActive) continuation.resume(result)
            })
        }
    }

    private fun open(config: AiChatConfig, path: String, method: String): HttpURLConnection = (URL("${config.baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = connectTimeoutMs
        readTimeout = readTimeoutMs
        setRequestProperty("x-goog-api-key", config.apiKey)
        setRequestProperty("Accept", "application/json")
        config.customHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
    }

    private fun errorMessage(connection: HttpURLConnection, key: String, headers: Collection<String>): String {
        // The error body is cut to 1500 characters before redaction; truncated JSON then fails to
        // parse and falls back to the raw text.
        val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.take(1500).orEmpty()
        val sanitized = sanitize(text, key, headers)
        // Prefers the error.message field of a JSON error body; otherwise it uses the first 300
        // characters of the redacted text.
        return runCatching { JsonMini.parse(sanitized).asObject()?.entries?.get("error")?.asObject()?.entries?.get("message")?.asString() ?: sanitized.take(300) }.getOrElse { sanitized.take(300) }
    }

    // Strips the API key and custom header values from text that may end up in errors.
    private fun sanitize(message: String, key: String, headers: Collection<String> = emptyList()): String {
        // Masks an x-goog-api-key header echoed in the text and a key query parameter, keeping the
        // "?key=" or "&key=" prefix.
        val redacted = message
            .replace(Regex("""(?i)x-goog-api-key\s*:\s*[^\s,;]+"""), "[redacted credentials]")
            .replace(Regex("""(?i)([?&]key=)[^&\s]+"""), "$1[redacted]")
        // The key is replaced first, then each non-blank header value in turn; blank values are
        // skipped because replacing an empty string would insert the marker between every
        // character.
        return headers.filter { it.isNotBlank() }.fold(if (key.isNotBlank()) redacted.replace(key, "[redacted]") else redacted) { current, value -> current.replace(value, "[redacted]") }
    }

    private fun validBaseUrl(value: String): Boolean = runCatching {
        val uri = URI(value.trim())
        uri.isAbsolute && uri.scheme.lowercase(Locale.ROOT) in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null
    }.getOrDefault(false)

    /**
     * Order matters: status codes win over message text, so a 404 reading "model not found"
     * becomes ModelUnavailable, but a 500 containing "model" stays Server.
     */
    private fun httpError(code: Int, message: String): AppError = when {
        code == 401 || code == 403 -> AppError.Auth(message, statusCode = code)
        code == 429 -> AppError.RateLimited(message, statusCode = code)
        code in 500..599 -> AppError.Server(message, statusCode = code)
        message.contains("model", ignoreCase = true) -> AppError.ModelUnavailable(message, statusCode = code)
        else -> AppError.Http("HTTP $code: $message", code)
    }
}
