/*
 * Translates chat messages into Anthropic Messages request JSON and turns the replies back into
 * text and token usage. buildRequestBody writes the body by hand from JsonMini-quoted strings and
 * folds every system message into one top-level field. streamReply feeds the SSE events from
 * readSseEvents through a switch on the event type. It holds the input count from message_start
 * until a message_delta reports the output count. extractReply reads a non-streamed body, and the
 * private int helper reads token counts for both reply paths.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import java.io.BufferedReader

/** Anthropic Messages wire format: request bodies, the SSE stream and whole replies. */
object AnthropicWire {
    /** The API requires max_tokens; this is sent when the profile sets no limit. */
    private const val DEFAULT_MAX_TOKENS = 8_192

    /**
     * Every caller-supplied string goes through JsonMini.quote, while the role and the numbers are
     * written raw. Throws IllegalArgumentException when no user or assistant message remains, or
     * when attachmentParts cannot read an attached image.
     */
    fun buildRequestBody(
        messages: List<ChatMessage>,
        model: String,
        stream: Boolean,
        temperature: Double?,
        maxOutputTokens: Int?,
        systemInstruction: String,
        reasoningEffort: String?,
    ): String {
        // System messages join the explicit instruction in the top-level "system" field.
        val system = listOf(systemInstruction)
            .plus(messages.filter { it.role == MessageRole.SYSTEM }.map(ChatMessage::content))
            .filter(String::isNotBlank)
            .joinToString("\n\n")
        // With an instruction "Be brief" and one system message "Use metric", the system text
        // above becomes "Be brief\n\nUse metric", and blank pieces drop out. Each remaining
        // message becomes one turn: ASSISTANT maps to "assistant" and USER to "user".
        val turns = messages.filter { it.role != MessageRole.SYSTEM }.map { message ->
            val role = if (message.role == MessageRole.ASSISTANT) "assistant" else "user"
            // Images become base64 source blocks and non-blank text attachments become text
            // blocks. attachmentParts drops attachments that are neither.
            val attachments = message.attachmentParts(
                image = { mime, data ->
                    """{"type":"image","source":{"type":"base64","media_type":${JsonMini.quote(mime)},"data":${JsonMini.quote(data)}}}"""
                },
                text = { """{"type":"text","text":${JsonMini.quote(it)}}""" },
            )
            // The API refuses empty text blocks, so blank text is dropped when an attachment carries the turn.
            val blocks = if (message.content.isBlank() && attachments.isNotEmpty()) {
                attachments
            } else {
                // The message text always leads, so a turn with text and one image sends the
                // blocks [text, image].
                listOf("""{"type":"text","text":${JsonMini.quote(message.content)}}""") + attachments
            }
            """{"role":"$role","content":${blocks.joinToString(",", "[", "]")}}"""
        }
        // This check runs after mapping, so a list holding only SYSTEM messages fails here rather
        // than at the API.
        require(turns.isNotEmpty()) { "At least one user or assistant message is required" }
        return buildString {
            append("""{"model":""").append(JsonMini.quote(model))
            // max_tokens is always present; a null limit sends DEFAULT_MAX_TOKENS.
            append(""","max_tokens":""").append(maxOutputTokens ?: DEFAULT_MAX_TOKENS)
            if (system.isNotBlank()) append(""","system":""").append(JsonMini.quote(system))
            append(""","messages":""").append(turns.joinToString(",", "[", "]"))
            if (stream) append(""","stream":true""")
            // A blank effort counts as none and falls through to the temperature branch. For
            // "high" this appends
            // "thinking":{"type":"adaptive"},"output_config":{"effort":"high"}.
            if (!reasoningEffort.isNullOrBlank()) {
                // Extended thinking does not accept a custom temperature, so none is sent with it.
                append(""","thinking":{"type":"adaptive"},"output_config":{"effort":""")
                append(JsonMini.quote(reasoningEffort)).append('}')
            } else if (temperature != null) {
                append(""","temperature":""").append(temperature)
            }
            append('}')
        }
    }

    /**
     * Sends text deltas to [onDelta] and the usage to [onUsage] once the final count arrives
     * (message_delta). True once `message_stop` is read; an `error` event throws.
     */
    fun streamReply(
        reader: BufferedReader,
        onUsage: (AiTokenUsage) -> Unit,
        onDelta: (String) -> Unit,
    ): Boolean {
        // Held across events because message_start carries the prompt count, and message_delta may
        // repeat it or leave it out.
        var inputTokens: Int? = null
        // The lambda returns true only for message_stop, which stops readSseEvents. If the stream
        // ends before that, the result is false.
        return readSseEvents(reader) { eventType, data ->
            val event = runCatching { JsonMini.parse(data).asObject()?.entries }.getOrNull()
                ?: error("Malformed Anthropic stream event")
            // The JSON type field wins over the SSE event name, which is used only when the
            // payload has no string type.
            when (event["type"]?.asString() ?: eventType) {
                "message_start" -> {
                    // Stays null when message_start has no usage, and then message_delta must
                    // carry input_tokens for any usage to be reported.
                    inputTokens = event["message"]?.asObject()?.entries?.get("usage")?.asObject()?.entries
                        ?.int("input_tokens")
                    false
                }
                "content_block_delta" -> {
                    val delta = event["delta"]?.asObject()?.entries
                    // Only text_delta produces output. Other delta kinds are ignored, and empty
                    // text is not forwarded.
                    if (delta?.get("type")?.asString() == "text_delta") {
                        delta["text"]?.asString()?.takeIf(String::isNotEmpty)?.let(onDelta)
                    }
                    false
                }
                "message_delta" -> {
                    val usage = event["usage"]?.asObject()?.entries
                    val input = usage?.int("input_tokens") ?: inputTokens
                    val output = usage?.int("output_tokens")
                    // Usage is reported on each message_delta that yields both counts. For
                    // example, input 120 from message_start and output_tokens 45 give
                    // AiTokenUsage(120, 45).
                    if (input != null && output != null) onUsage(AiTokenUsage(input, output))
                    false
                }
                "message_stop" -> true
                "error" -> error(
                    event["error"]?.asObject()?.entries?.get("message")?.asString() ?: "Anthropic stream error"
                )
                else -> false
            }
        }
    }

    /** The joined text blocks and the usage of a whole reply; an error body or blank text throws. */
    fun extractReply(body: String): Pair<String, AiTokenUsage?> {
        // Throws IllegalStateException when the body parses to anything other than a JSON object.
        val root = JsonMini.parse(body).asObject()?.entries ?: error("Expected JSON object")
        if (root["type"]?.asString() == "error") {
            error(root["error"]?.asObject()?.entries?.get("message")?.asString() ?: "Anthropic returned an error")
        }
        // Blocks of any other type add an empty string, so several text blocks are joined with no
        // separator.
        val text = root["content"]?.asArray()?.items.orEmpty().joinToString("") { block ->
            val fields = block.asObject()?.entries
            if (fields?.get("type")?.asString() == "text") fields["text"]?.asString().orEmpty() else ""
        }
        check(text.isNotBlank()) { "Empty assistant response" }
        val usage = root["usage"]?.asObject()?.entries?.let { fields ->
            val input = fields.int("input_tokens")
            val output = fields.int("output_tokens")
            // Usage is null unless both counts are numbers, so callers must accept a reply that
            // has no usage.
            if (input != null && output != null) AiTokenUsage(input, output) else null
        }
        return text to usage
    }

    /**
     * A missing or non-numeric field gives null; a number is converted with toInt.
     */
    private fun Map<String, JsonValue>.int(key: String): Int? = (this[key] as? JsonValue.JNumber)?.value?.toInt()
}
