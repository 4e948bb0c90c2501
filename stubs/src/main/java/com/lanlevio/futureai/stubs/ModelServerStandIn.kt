/*
 * Stands in for the model providers' HTTP APIs (an OpenAI-compatible server, Anthropic Messages,
 * Gemini generateContent and Gemini Interactions), which can't be reached here. It is one loopback
 * HTTP server (127.0.0.1) that speaks the four wire formats the providers in data/ai use: the same
 * paths (under any prefix, e.g. a base URL of http://127.0.0.1:PORT/v1), auth headers, request
 * JSON, SSE chunks, usage fields and error shapes. It is no language model: the reply to a chat
 * request is the text of the last user message, streamed word by word in the protocol's chunks;
 * usage is counted from the texts (about four characters per token, at least 1, as the app's
 * TaskClassifier.estimateTokens). It lists the models it was started with and answers a key other
 * than its own with 401, and a model it doesn't list with 404, in each protocol's error shape.
 * An arena cross-review request gets the review JSON it asks for (ArenaReviewReply.kt).
 * A request carrying the app's task-planner prompt is answered with a task plan in the app's plan
 * JSON, built from the goal (see taskPlanFor).
 *
 * Start: ModelServerStandIn.main(arrayOf(PORT, KEY, "model-a,model-b")) (PORT 0 = any free port),
 * or ModelServerStandIn(port, key, models).start() from a test; close() stops it.
 */
package com.lanlevio.futureai.stubs

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ModelServerStandIn(
    port: Int = 0,
    val apiKey: String,
    val models: List<String>,
) : AutoCloseable {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The port bound (the free one picked when 0 was given). */
    val port: Int get() = server.address.port

    /** A base URL for any of the four protocols: http://127.0.0.1:PORT/v1. */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    fun start(): ModelServerStandIn {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (_: IOException) {
                // The client went away mid-answer (a cancelled stream): nothing left to tell it.
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private enum class Protocol { OPENAI, ANTHROPIC, GEMINI }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty()
        val method = exchange.requestMethod
        val params = query.split('&').filter { it.contains('=') }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val headers = exchange.requestHeaders
        // The header a client sends tells which protocol it speaks.
        val protocol = when {
            headers.getFirst("x-api-key") != null -> Protocol.ANTHROPIC
            headers.getFirst("x-goog-api-key") != null || params.containsKey("key") -> Protocol.GEMINI
            else -> Protocol.OPENAI
        }
        val key = when (protocol) {
            Protocol.ANTHROPIC -> headers.getFirst("x-api-key")
            Protocol.GEMINI -> headers.getFirst("x-goog-api-key") ?: params["key"]
            Protocol.OPENAI -> headers.getFirst("Authorization")?.removePrefix("Bearer ")
        }
        if (key != apiKey) return sendError(exchange, protocol, 401, "Invalid API key")

        val lastSegment = path.substringAfterLast('/')
        when {
            method == "GET" && lastSegment == "models" -> listModels(exchange, protocol, params)
            method == "POST" && path.endsWith("/chat/completions") -> openAi(exchange, readJson(exchange) ?: return badJson(exchange, protocol))
            method == "POST" && path.endsWith("/messages") -> anthropic(exchange, readJson(exchange) ?: return badJson(exchange, protocol))
            method == "POST" && path.endsWith("/interactions") ->
                interactions(exchange, readJson(exchange) ?: return badJson(exchange, protocol), params["alt"] == "sse")
            method == "POST" && lastSegment.contains(':') && path.contains("/models/") -> {
                val model = decode(lastSegment.substringBefore(':'))
                val streaming = when (lastSegment.substringAfter(':')) {
                    "generateContent" -> false
                    "streamGenerateContent" -> true
                    else -> return sendError(exchange, protocol, 404, "Unknown method ${lastSegment.substringAfter(':')}")
                }
                generateContent(exchange, model, readJson(exchange) ?: return badJson(exchange, protocol), streaming)
            }
            else -> sendError(exchange, protocol, 404, "No route for $method $path")
        }
    }

    // ---- model lists ----

    private fun listModels(exchange: HttpExchange, protocol: Protocol, params: Map<String, String>) {
        when (protocol) {
            Protocol.OPENAI -> sendJson(
                exchange, 200,
                """{"object":"list","data":${models.joinToString(",", "[", "]") { """{"id":${q(it)},"object":"model","owned_by":"stand-in"}""" }}}""",
            )
            Protocol.ANTHROPIC -> {
                val limit = params["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 20
                val start = params["after_id"]?.let { models.indexOf(it) + 1 } ?: 0
                val page = models.drop(start).take(limit)
                val hasMore = start + page.size < models.size
                sendJson(
                    exchange, 200,
                    """{"data":${page.joinToString(",", "[", "]") { """{"type":"model","id":${q(it)},"display_name":${q(it)},"created_at":"2025-01-01T00:00:00Z"}""" }},""" +
                        """"has_more":$hasMore,"first_id":${page.firstOrNull()?.let(::q) ?: "null"},"last_id":${page.lastOrNull()?.let(::q) ?: "null"}}""",
                )
            }
            Protocol.GEMINI -> {
                val size = params["pageSize"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 50
                val start = params["pageToken"]?.toIntOrNull() ?: 0
                val page = models.drop(start).take(size)
                val next = if (start + page.size < models.size) ""","nextPageToken":"${start + page.size}"""" else ""
                sendJson(
                    exchange, 200,
                    """{"models":${page.joinToString(",", "[", "]") {
                        """{"name":${q("models/$it")},"baseModelId":${q(it)},"displayName":${q(it)},"supportedGenerationMethods":["generateContent","countTokens"]}"""
                    }}$next}""",
                )
            }
        }
    }

    // ---- OpenAI Chat Completions ----

    private fun openAi(exchange: HttpExchange, body: Map<String, JsonValue>) {
        val model = body["model"]?.asString().orEmpty()
        if (model !in models) {
            return sendError(exchange, Protocol.OPENAI, 404, "The model `$model` does not exist or you do not have access to it.", "model_not_found")
        }
        val messages = body["messages"]?.asArray()?.items.orEmpty().mapNotNull { it.asObject()?.entries }
        val texts = messages.map { contentText(it["content"]) }
        val lastUser = messages.indexOfLast { it["role"]?.asString() == "user" }
        val reply = replyFor(if (lastUser >= 0) texts[lastUser] else "", texts)
        val prompt = tokens(texts)
        val completion = tokens(listOf(reply))
        if ((body["stream"] as? JsonValue.JBool)?.value == true) {
            val includeUsage = body["stream_options"]?.asObject()?.entries?.get("include_usage").let { (it as? JsonValue.JBool)?.value == true }
            sse(exchange) { send ->
                pieces(reply).forEach { send(null, """{"id":"chatcmpl-standin","object":"chat.completion.chunk","model":${q(model)},"choices":[{"index":0,"delta":{"content":${q(it)}}}]}""") }
                send(null, """{"id":"chatcmpl-standin","object":"chat.completion.chunk","model":${q(model)},"choices":[{"index":0,"delta":{},"finish_reason":"stop"}]}""")
                if (includeUsage) send(null, """{"id":"chatcmpl-standin","object":"chat.completion.chunk","choices":[],"usage":${openAiUsage(prompt, completion)}}""")
                send(null, "[DONE]")
            }
        } else {
            sendJson(
                exchange, 200,
                """{"id":"chatcmpl-standin","object":"chat.completion","model":${q(model)},""" +
                    """"choices":[{"index":0,"message":{"role":"assistant","content":${q(reply)}},"finish_reason":"stop"}],"usage":${openAiUsage(prompt, completion)}}""",
            )
        }
    }

    private fun openAiUsage(prompt: Int, completion: Int) =
        """{"prompt_tokens":$prompt,"completion_tokens":$completion,"total_tokens":${prompt + completion}}"""

    // ---- Anthropic Messages ----

    private fun anthropic(exchange: HttpExchange, body: Map<String, JsonValue>) {
        val model = body["model"]?.asString().orEmpty()
        if (model !in models) return sendError(exchange, Protocol.ANTHROPIC, 404, "model: $model", "not_found_error")
        if (body["max_tokens"] !is JsonValue.JNumber) {
            return sendError(exchange, Protocol.ANTHROPIC, 400, "max_tokens: Field required", "invalid_request_error")
        }
        val messages = body["messages"]?.asArray()?.items.orEmpty().mapNotNull { it.asObject()?.entries }
        val texts = messages.map { contentText(it["content"]) }
        val lastUser = messages.indexOfLast { it["role"]?.asString() == "user" }
        val reply = replyFor(if (lastUser >= 0) texts[lastUser] else "", texts + contentText(body["system"]))
        val prompt = tokens(texts + contentText(body["system"]))
        val completion = tokens(listOf(reply))
        if ((body["stream"] as? JsonValue.JBool)?.value == true) {
            sse(exchange) { send ->
                send("message_start", """{"type":"message_start","message":{"id":"msg_standin","type":"message","role":"assistant","model":${q(model)},"content":[],"stop_reason":null,"usage":{"input_tokens":$prompt,"output_tokens":1}}}""")
                send("content_block_start", """{"type":"content_block_start","index":0,"content_block":{"type":"text","text":""}}""")
                send("ping", """{"type":"ping"}""")
                pieces(reply).forEach { send("content_block_delta", """{"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":${q(it)}}}""") }
                send("content_block_stop", """{"type":"content_block_stop","index":0}""")
                send("message_delta", """{"type":"message_delta","delta":{"stop_reason":"end_turn","stop_sequence":null},"usage":{"output_tokens":$completion}}""")
                send("message_stop", """{"type":"message_stop"}""")
            }
        } else {
            sendJson(
                exchange, 200,
                """{"id":"msg_standin","type":"message","role":"assistant","model":${q(model)},"content":[{"type":"text","text":${q(reply)}}],""" +
                    """"stop_reason":"end_turn","stop_sequence":null,"usage":{"input_tokens":$prompt,"output_tokens":$completion}}""",
            )
        }
    }

    // ---- Gemini generateContent ----

    private fun generateContent(exchange: HttpExchange, rawModel: String, body: Map<String, JsonValue>, streaming: Boolean) {
        val model = rawModel.removePrefix("models/")
        if (model !in models) {
            return sendError(exchange, Protocol.GEMINI, 404, "models/$model is not found for API version v1beta, or is not supported for generateContent.")
        }
        val contents = body["contents"]?.asArray()?.items.orEmpty().mapNotNull { it.asObject()?.entries }
        val texts = contents.map { partsText(it["parts"]) }
        val lastUser = contents.indexOfLast { (it["role"]?.asString() ?: "user") == "user" }
        val system = body["systemInstruction"]?.asObject()?.entries?.get("parts")?.let(::partsText).orEmpty()
        val reply = replyFor(if (lastUser >= 0) texts[lastUser] else "", texts + system)
        val prompt = tokens(texts + system)
        val completion = tokens(listOf(reply))
        val usage = """"usageMetadata":{"promptTokenCount":$prompt,"candidatesTokenCount":$completion,"totalTokenCount":${prompt + completion}}"""
        fun candidate(text: String, finish: Boolean) =
            """{"candidates":[{"content":{"role":"model","parts":[{"text":${q(text)}}]}${if (finish) ""","finishReason":"STOP"""" else ""},"index":0}]""" +
                (if (finish) ",$usage" else "") + ""","modelVersion":${q(model)}}"""
        if (streaming) {
            sse(exchange) { send ->
                val parts = pieces(reply)
                parts.forEachIndexed { index, piece -> send(null, candidate(piece, finish = index == parts.lastIndex)) }
            }
        } else {
            sendJson(exchange, 200, candidate(reply, finish = true))
        }
    }

    // ---- Gemini Interactions ----

    private fun interactions(exchange: HttpExchange, body: Map<String, JsonValue>, sseQuery: Boolean) {
        val model = body["model"]?.asString().orEmpty().removePrefix("models/")
        if (model !in models) return sendError(exchange, Protocol.GEMINI, 404, "Model $model is not found.")
        val input = body["input"]?.asArray()?.items.orEmpty().mapNotNull { it.asObject()?.entries }
        val texts = input.map { contentText(it["content"]) }
        val lastUser = input.indexOfLast { it["type"]?.asString() == "user_input" }
        val reply = replyFor(if (lastUser >= 0) texts[lastUser] else "", texts + body["system_instruction"]?.asString().orEmpty())
        val prompt = tokens(texts + body["system_instruction"]?.asString().orEmpty())
        val completion = tokens(listOf(reply))
        val usage = """{"total_input_tokens":$prompt,"total_output_tokens":$completion,"total_tokens":${prompt + completion}}"""
        if (sseQuery || (body["stream"] as? JsonValue.JBool)?.value == true) {
            sse(exchange) { send ->
                send("interaction.start", """{"event_type":"interaction.start","interaction":{"id":"int_standin","status":"in_progress"}}""")
                pieces(reply).forEach { send("step.delta", """{"event_type":"step.delta","delta":{"type":"text","text":${q(it)}}}""") }
                send("interaction.completed", """{"event_type":"interaction.completed","interaction":{"id":"int_standin","status":"completed","usage":$usage}}""")
            }
        } else {
            sendJson(
                exchange, 200,
                """{"id":"int_standin","status":"completed","model":${q(model)},"steps":[{"type":"model_output","content":[{"type":"text","text":${q(reply)}}]}],""" +
                    """"output_text":${q(reply)},"usage":$usage}""",
            )
        }
    }

    // ---- shared pieces ----

    /**
     * The reply to a chat: the review JSON for an arena cross-review request, else the last user
     * text, or a fixed line when it was empty. A request that
     * carries the app's task-planner prompt (it names the plan format version) gets a plan instead.
     */
    private fun replyFor(lastUserText: String, allTexts: List<String> = emptyList()): String {
        if (allTexts.any { PLAN_FORMAT_MARKER in it }) return taskPlanFor(lastUserText, allTexts.joinToString("\n"))
        return arenaReviewReply(lastUserText) ?: lastUserText.trim().ifEmpty { "(empty message)" }
    }

    // ---- task plans ----

    /**
     * A plan in the JSON format the app's TaskPlanner reads, built from the goal: an arithmetic goal
     * ("add 17 and 25", "17 加 25", "(3+4)*5") becomes one local.calculator step with that
     * expression and the calculator's verification rules; any other goal gets a clarifying question.
     */
    private fun taskPlanFor(goalText: String, prompt: String): String {
        val goal = goalText.substringAfter("任务目标：").trim()
        val expression = arithmeticIn(goal)
        if (expression == null || "local.calculator" !in prompt) {
            return """{"title":${q(goal.take(40).ifBlank { "未命名任务" })},"steps":[],"clarifyingQuestion":${q("目标里没有可计算的算式；请给出要计算的内容，例如 add 17 and 25")}}"""
        }
        val rules = listOf("structure.non-empty-output", "status.confirmed-success", "result.calculation-matches-expression", "evidence.current-step")
            .filter { it in prompt }
        return """{"title":${q("计算 $expression")},"steps":[{"id":"s1","title":${q("计算 $expression")},""" +
            """"description":${q("用本地计算器求值并核对：$goal")},"dependsOn":[],"executorId":"local.calculator",""" +
            """"input":{"expression":${q(expression)}},"verificationRuleIds":${rules.joinToString(",", "[", "]") { q(it) }}}]}"""
    }

    /** The arithmetic a goal asks for, as an expression the app's calculator accepts, or null. */
    private fun arithmeticIn(goal: String): String? {
        val n = """(-?\d+(?:\.\d+)?)"""
        val patterns = listOf(
            Regex("""(?i)\b(?:add|sum(?: of)?)\s+$n\s+(?:and|to|plus|with)\s+$n""") to { a: String, b: String -> "$a + $b" },
            Regex("""(?i)\bsubtract\s+$n\s+from\s+$n""") to { a: String, b: String -> "$b - $a" },
            Regex("""(?i)\bmultiply\s+$n\s+(?:by|and|with)\s+$n""") to { a: String, b: String -> "$a * $b" },
            Regex("""(?i)\bdivide\s+$n\s+by\s+$n""") to { a: String, b: String -> "$a / $b" },
            Regex("""(?i)$n\s+plus\s+$n""") to { a: String, b: String -> "$a + $b" },
            Regex("""(?i)$n\s+minus\s+$n""") to { a: String, b: String -> "$a - $b" },
            Regex("""(?i)$n\s+(?:times|multiplied by)\s+$n""") to { a: String, b: String -> "$a * $b" },
            Regex("""(?i)$n\s+divided by\s+$n""") to { a: String, b: String -> "$a / $b" },
            Regex("""$n\s*加上?\s*$n""") to { a: String, b: String -> "$a + $b" },
            Regex("""$n\s*减去?\s*$n""") to { a: String, b: String -> "$a - $b" },
            Regex("""$n\s*乘以?\s*$n""") to { a: String, b: String -> "$a * $b" },
            Regex("""$n\s*除以\s*$n""") to { a: String, b: String -> "$a / $b" },
        )
        for ((regex, build) in patterns) {
            val match = regex.find(goal) ?: continue
            return build(match.groupValues[1], match.groupValues[2])
        }
        // A written-out expression: the longest run of numbers, operators and brackets that holds
        // at least one operator between digits.
        return Regex("""[\d.\s()+\-*/%^×÷]+""").findAll(goal)
            .map { it.value.trim() }
            .filter { Regex("""\d\s*[+\-*/%^×÷]\s*[(\d-]""").containsMatchIn(it) }
            .maxByOrNull { it.length }
    }

    /** About four characters per token, at least 1 per text, as the app estimates. */
    private fun tokens(texts: List<String>): Int =
        texts.filter(String::isNotEmpty).sumOf { (it.length + 3) / 4 }.coerceAtLeast(1)

    /** Word-sized stream pieces (each keeps its trailing space), so the pieces join to the text. */
    private fun pieces(text: String): List<String> = Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.toList()

    /** Text of a string content, or the joined "text" fields of a content-part array. */
    private fun contentText(content: JsonValue?): String = when (content) {
        is JsonValue.JString -> content.value
        is JsonValue.JArray -> partsText(content)
        else -> ""
    }

    private fun partsText(parts: JsonValue?): String =
        parts?.asArray()?.items.orEmpty().mapNotNull { it.asObject()?.entries?.get("text")?.asString() }.joinToString("\n")

    private fun readJson(exchange: HttpExchange): Map<String, JsonValue>? = runCatching {
        JsonMini.parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asObject()?.entries
    }.getOrNull()

    private fun badJson(exchange: HttpExchange, protocol: Protocol) =
        sendError(exchange, protocol, 400, "Request body is not a JSON object", "invalid_request_error")

    private fun sendError(exchange: HttpExchange, protocol: Protocol, status: Int, message: String, type: String? = null) {
        val body = when (protocol) {
            Protocol.OPENAI -> {
                val errorType = type ?: if (status == 401) "invalid_api_key" else "invalid_request_error"
                """{"error":{"message":${q(message)},"type":"invalid_request_error","param":null,"code":${q(errorType)}}}"""
            }
            Protocol.ANTHROPIC -> {
                val errorType = type ?: if (status == 401) "authentication_error" else "invalid_request_error"
                """{"type":"error","error":{"type":${q(errorType)},"message":${q(message)}}}"""
            }
            Protocol.GEMINI -> {
                val statusName = when (status) {
                    401 -> "UNAUTHENTICATED"
                    404 -> "NOT_FOUND"
                    else -> "INVALID_ARGUMENT"
                }
                """{"error":{"code":$status,"message":${q(message)},"status":"$statusName"}}"""
            }
        }
        sendJson(exchange, status, body)
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A chunked text/event-stream answer; each send writes one event and flushes it. */
    private fun sse(exchange: HttpExchange, events: ((event: String?, data: String) -> Unit) -> Unit) {
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out: OutputStream = exchange.responseBody
        out.use {
            events { event, data ->
                val text = (if (event != null) "event: $event\n" else "") + "data: $data\n\n"
                out.write(text.toByteArray(Charsets.UTF_8))
                out.flush()
            }
        }
    }

    private fun q(value: String): String = JsonMini.quote(value)

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    companion object {
        /** Named in the app's task-planner prompt (TaskPlanner.PLAN_VERSION). */
        private const val PLAN_FORMAT_MARKER = "verified-plan-v1"

        /**
         * Arguments: PORT (0 = any free port) KEY MODELS (comma-separated; default "stand-in-model").
         * Prints the base URL and serves until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 0
            val key = args.getOrNull(1) ?: "stand-in-key"
            val models = (args.getOrNull(2) ?: "stand-in-model").split(',').map(String::trim).filter(String::isNotEmpty)
            val server = ModelServerStandIn(port, key, models).start()
            println("Model server stand-in on ${server.baseUrl} (key $key; models ${models.joinToString(", ")})")
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            Thread.currentThread().join()
        }
    }
}
