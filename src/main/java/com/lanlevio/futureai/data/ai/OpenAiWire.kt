/*
 * Builds Chat Completions request bodies and reads the replies, usage, error messages and model
 * lists that such servers return. Malformed bodies and provider errors surface as
 * ResponseParseException through the shared parseObject and errorOf helpers. extractTokenUsage and
 * extractErrorMessage instead absorb parse failures and fall back. Unlike the other wires, system
 * messages stay in the message list in their own order after the instruction, and attachments go
 * only on user turns. encodeBase64 also serves attachmentParts, which all three wires use to
 * encode image files.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import java.io.BufferedReader
import java.util.Base64

/**
 * Chat Completions wire format: request bodies, the SSE stream, replies, usage, errors and the
 * model list.
 */
object OpenAiWire {
    /**
     * Thrown for bodies that are not JSON objects, for provider error objects, for missing
     * messages and for empty replies.
     */
    class ResponseParseException(message: String) : Exception(message)

    /**
     * The body always carries model, messages and stream; every other field is added only when its
     * argument is set.
     */
    fun buildRequestBody(
        messages: List<ChatMessage>,
        model: String,
        stream: Boolean,
        temperature: Double?,
        maxOutputTokens: Int?,
        systemInstruction: String,
        reasoningEffort: String?,
        serviceTier: String?,
        thinkingBudget: Int?,
        enableThinking: Boolean?,
        includeStreamUsage: Boolean,
    ): String {
        val entries = buildList {
            // When not blank, the explicit instruction goes first as its own system message.
            // SYSTEM messages from the list follow in place and are not merged with it.
            if (systemInstruction.isNotBlank()) add(message("system", JsonMini.quote(systemInstruction)))
            messages.forEach { message ->
                val role = when (message.role) {
                    MessageRole.USER -> "user"
                    MessageRole.ASSISTANT -> "assistant"
                    MessageRole.SYSTEM -> "system"
                }
                // Attachments only ride on user turns; a plain turn keeps the string form.
                val parts = if (message.role == MessageRole.USER) {
                    message.attachmentParts(
                        image = { mime, data -> """{"type":"image_url","image_url":{"url":${JsonMini.quote("data:$mime;base64,$data")}}}""" },
                        text = { """{"type":"text","text":${JsonMini.quote(it)}}""" },
                    )
                } else {
                    emptyList()
                }
                // A user turn "Describe" with one PNG becomes
                // [{"type":"text","text":"Describe"},{"type":"image_url",…"data:image/png;base64,…"}].
                // A turn without usable attachments sends "Describe" as a plain string.
                val content = if (parts.isEmpty()) {
                    JsonMini.quote(message.content)
                } else {
                    (listOf("""{"type":"text","text":${JsonMini.quote(message.content)}}""") + parts).joinToString(",", "[", "]")
                }
                add(message(role, content))
            }
        }
        return buildString {
            append("""{"model":""").append(JsonMini.quote(model))
            append(""","messages":""").append(entries.joinToString(",", "[", "]"))
            // Written as true or false, so a non-streaming request is explicit as well.
            append(""","stream":""").append(stream)
            if (temperature != null) append(""","temperature":""").append(temperature)
            // The field name depends only on whether reasoningEffort is non-null.
            if (maxOutputTokens != null) {
                // Reasoning models take max_completion_tokens; max_tokens is the older common name.
                val name = if (reasoningEffort != null) "max_completion_tokens" else "max_tokens"
                append(",\"$name\":").append(maxOutputTokens)
            }
            // Either thinking argument takes precedence over reasoning_effort. A budget of 2048
            // with enableThinking null sends "enable_thinking":true,"thinking_budget":2048, and
            // enableThinking false alone sends only "enable_thinking":false.
            if (thinkingBudget != null || enableThinking != null) {
                // Models steered by a thinking budget get that instead of reasoning_effort.
                append(""","enable_thinking":""").append(enableThinking ?: true)
                if (thinkingBudget != null) append(""","thinking_budget":""").append(thinkingBudget)
            } else if (!reasoningEffort.isNullOrBlank()) {
                append(""","reasoning_effort":""").append(JsonMini.quote(reasoningEffort))
            }
            // Unlike the Gemini wire, "default" is not filtered out here.
            if (!serviceTier.isNullOrBlank()) append(""","service_tier":""").append(JsonMini.quote(serviceTier))
            // Stream usage is requested only for streaming bodies with includeStreamUsage set.
            if (stream && includeStreamUsage) append(""","stream_options":{"include_usage":true}""")
            append('}')
        }
    }

    /**
     * Sends each `delta.content` to [onDelta] and a usage chunk to [onUsage]. True once the stream
     * reached `[DONE]`, or ended cleanly after a finish_reason; false when it was cut off.
     */
    fun streamReply(
        reader: BufferedReader,
        onUsage: (AiTokenUsage) -> Unit,
        onDelta: (String) -> Unit,
    ): Boolean {
        var finished = false
        val done = readSseEvents(reader) { _, data ->
            val payload = data.trim()
            if (payload == "[DONE]") return@readSseEvents true
            if (payload.isEmpty()) return@readSseEvents false
            // A chunk that is not a JSON object ends the stream with ResponseParseException.
            val chunk = parseObject(payload)
            errorOf(chunk)?.let { throw ResponseParseException(it) }
            // Every choice is scanned, so deltas from several choices all reach onDelta in chunk
            // order.
            chunk["choices"]?.asArray()?.items.orEmpty().forEach { choice ->
                val fields = choice.asObject()?.entries ?: return@forEach
                fields["delta"]?.asObject()?.entries?.get("content")?.asString()
                    ?.takeIf(String::isNotEmpty)
                    ?.let(onDelta)
                // Any finish_reason marks the stream as finished, even if later chunks follow.
                if (fields["finish_reason"]?.asString() != null) finished = true
            }
            // Usage is forwarded from any chunk that carries both counts, whether or not it has
            // choices.
            usageOf(chunk)?.let(onUsage)
            false
        }
        // A stream that ended after a finish_reason but before "[DONE]" still counts as complete;
        // one that ended with neither returns false.
        return done || finished
    }

    /**
     * Returns the first choice's text. Throws ResponseParseException for a non-object body, a
     * provider error, a missing message or blank text.
     */
    fun extractReplyContent(body: String): String {
        val root = parseObject(body)
        errorOf(root)?.let { throw ResponseParseException(it) }
        val message = root["choices"]?.asArray()?.items?.firstOrNull()?.asObject()?.entries
            ?.get("message")?.asObject()?.entries
            ?: throw ResponseParseException("Response has no choices[0].message")
        // Array parts without a string text add nothing. A null or other content gives "", which
        // then fails the blank check.
        val text = when (val content = message["content"]) {
            is JsonValue.JString -> content.value
            // Some compatible servers answer with an array of content parts.
            is JsonValue.JArray -> content.items.joinToString("") { part ->
                part.asObject()?.entries?.get("text")?.asString().orEmpty()
            }
            else -> ""
        }
        if (text.isBlank()) throw ResponseParseException("Empty assistant response")
        return text
    }

    /**
     * Any parse failure or missing count yields null instead of throwing.
     */
    fun extractTokenUsage(body: String): AiTokenUsage? =
        runCatching { usageOf(parseObject(body)) }.getOrNull()

    /** The provider's error message, else the first 300 characters of the body. */
    fun extractErrorMessage(body: String): String {
        // A body that is not JSON leaves parsed null, so the raw-text fallback is used.
        val parsed = runCatching { JsonMini.parse(body).asObject()?.entries }.getOrNull()
        // error may be a plain string or an object with a message; the top-level message is tried
        // only when error gives nothing.
        val message = parsed?.let { root ->
            root["error"]?.let(::errorText) ?: root["message"]?.asString()
        }
        // {"error":{"message":"Invalid key"}} gives "Invalid key", an HTML page gives its first
        // 300 trimmed characters, and an all-blank body gives "No error details".
        return message?.takeIf(String::isNotBlank)
            ?: body.trim().take(300).ifBlank { "No error details" }
    }

    /** Model ids from `{"data":[{"id":…}]}`, or null when the body is no such list. */
    fun extractModelIds(body: String): List<String>? {
        // A parse failure and a body without a data array both return null.
        val items = runCatching { JsonMini.parse(body).asObject()?.entries?.get("data")?.asArray()?.items }
            .getOrNull() ?: return null
        // Ids are trimmed, blank ones dropped, and duplicates removed with the first occurrence
        // kept in place. An empty data array gives an empty list, not null.
        return items.mapNotNull { it.asObject()?.entries?.get("id")?.asString()?.trim()?.takeIf(String::isNotBlank) }
            .distinct()
    }

    /** The smallest chat request: one "ping" and a one-token reply. */
    fun buildTestRequestBody(model: String): String =
        """{"model":${JsonMini.quote(model)},"messages":[{"role":"user","content":"ping"}],"max_tokens":1,"stream":false}"""

    /** Throws unless [body] is a chat completion (a `choices` array). The reply text may be empty. */
    fun validateConnectionResponse(body: String) {
        val root = parseObject(body)
        errorOf(root)?.let { throw ResponseParseException(it) }
        // Only the presence of a choices array is checked, so an empty one-token reply still
        // passes.
        if (root["choices"]?.asArray() == null) throw ResponseParseException("Response is not a chat completion")
    }

    /**
     * Basic Base64 with padding and no line breaks, as used in data URLs and inline image fields.
     */
    fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * content is inserted raw, so callers pass it already quoted or as a JSON array.
     */
    private fun message(role: String, content: String) = """{"role":"$role","content":$content}"""

    /**
     * A JsonMini parse exception and a non-object value both become the same
     * ResponseParseException.
     */
    private fun parseObject(text: String): Map<String, JsonValue> =
        runCatching { JsonMini.parse(text).asObject()?.entries }.getOrNull()
            ?: throw ResponseParseException("Response is not a JSON object")

    /** The error message of a body that carries a non-null `error`. */
    private fun errorOf(root: Map<String, JsonValue>): String? {
        // A JSON null error counts as no error.
        val error = root["error"]?.takeIf { it !is JsonValue.JNull } ?: return null
        return errorText(error) ?: "Provider returned an error"
    }

    private fun errorText(error: JsonValue): String? =
        error.asString() ?: error.asObject()?.entries?.get("message")?.asString()

    /**
     * Both prompt_tokens and completion_tokens must be numbers; if either is missing, the result
     * is null.
     */
    private fun usageOf(root: Map<String, JsonValue>): AiTokenUsage? {
        val usage = root["usage"]?.asObject()?.entries ?: return null
        val prompt = (usage["prompt_tokens"] as? JsonValue.JNumber)?.value?.toInt() ?: return null
        val completion = (usage["completion_tokens"] as? JsonValue.JNumber)?.value?.toInt() ?: return null
        return AiTokenUsage(prompt, completion)
    }
}
