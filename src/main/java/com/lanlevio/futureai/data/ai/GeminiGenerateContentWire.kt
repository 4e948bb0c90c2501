/*
 * Converts chat messages into Gemini generateContent request JSON and parses both streamed and
 * whole replies. buildRequestBody merges all system text into systemInstruction and maps every
 * other message to a content entry. It chooses a thinking budget or a thinking level from the
 * normalised model id. streamReply and extractReply share private helpers that read the first
 * candidate's text, an error object and usageMetadata. The stream keeps the latest usage and a
 * finished flag, and it reports usage only after it decides the stream was complete.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import java.io.BufferedReader
import java.util.Locale

/** Gemini generateContent wire format: request bodies, the `alt=sse` stream and whole replies. */
object GeminiGenerateContentWire {
    /** Thinking budgets (tokens) for Gemini 2.5, which takes a budget instead of a level. */
    private val thinkingBudgets = mapOf("low" to 1_024, "medium" to 8_192, "high" to 24_576)

    /**
     * Hand-built JSON with string fields quoted through JsonMini. Throws IllegalArgumentException
     * when only SYSTEM messages are given or an attached image cannot be read.
     */
    fun buildRequestBody(
        messages: List<ChatMessage>,
        temperature: Double?,
        maxOutputTokens: Int?,
        systemInstruction: String,
        model: String,
        reasoningEffort: String?,
        serviceTier: String?,
    ): String {
        // Blank pieces drop out and the rest are separated by a blank line, so an all-blank result
        // omits systemInstruction.
        val system = listOf(systemInstruction)
            .plus(messages.filter { it.role == MessageRole.SYSTEM }.map(ChatMessage::content))
            .filter(String::isNotBlank)
            .joinToString("\n\n")
        // ASSISTANT turns use the role "model", and USER turns use "user".
        val contents = messages.filter { it.role != MessageRole.SYSTEM }.map { message ->
            val role = if (message.role == MessageRole.ASSISTANT) "model" else "user"
            // The message's own text part always comes first, even when blank. Inline_data image
            // parts and text attachment parts follow it.
            val parts = listOf("""{"text":${JsonMini.quote(message.content)}}""") + message.attachmentParts(
                image = { mime, data -> """{"inline_data":{"mime_type":${JsonMini.quote(mime)},"data":${JsonMini.quote(data)}}}""" },
                text = { """{"text":${JsonMini.quote(it)}}""" },
            )
            """{"role":"$role","parts":${parts.joinToString(",", "[", "]")}}"""
        }
        require(contents.isNotEmpty()) { "At least one user or assistant message is required" }
        // Normalises an id such as "models/Gemini-2.5-Flash" to "gemini-2.5-flash", so the prefix
        // test below matches either spelling.
        val modelId = model.removePrefix("models/").lowercase(Locale.ROOT)
        // A null or blank effort sends no thinkingConfig. Models outside 2.5 receive the effort
        // string itself as thinkingLevel.
        val thinking = reasoningEffort?.takeIf(String::isNotBlank)?.let { effort ->
            if (modelId.startsWith("gemini-2.5")) {
                // Only "low", "medium" and "high" have budgets; "medium" gives thinkingBudget
                // 8192. Any other effort on a 2.5 model leaves thinking null, so no thinkingConfig
                // is sent.
                thinkingBudgets[effort]?.let { """"thinkingConfig":{"thinkingBudget":$it}""" }
            } else {
                """"thinkingConfig":{"thinkingLevel":${JsonMini.quote(effort)}}"""
            }
        }
        // Holds only the fields the caller set; when none are set, generationConfig is omitted
        // entirely.
        val generation = listOfNotNull(
            temperature?.let { """"temperature":$it""" },
            maxOutputTokens?.let { """"maxOutputTokens":$it""" },
            thinking,
        )
        return buildString {
            append("""{"contents":""").append(contents.joinToString(",", "[", "]"))
            // The joined system text is sent as a single part.
            if (system.isNotBlank()) append(""","systemInstruction":{"parts":[{"text":""").append(JsonMini.quote(system)).append("}]}")
            if (generation.isNotEmpty()) append(""","generationConfig":""").append(generation.joinToString(",", "{", "}"))
            // "default" is the standard tier and needs no field.
            if (!serviceTier.isNullOrBlank() && serviceTier != "default") {
                // Any other non-blank tier is sent verbatim.
                append(""","service_tier":""").append(JsonMini.quote(serviceTier))
            }
            append('}')
        }
    }

    /**
     * Sends the text of each chunk to [onDelta]. The stream has no end marker: it counts as
     * complete when a chunk carried a finishReason. The last usageMetadata goes to [onUsage]
     * once, at the end of a complete stream.
     */
    fun streamReply(
        reader: BufferedReader,
        onUsage: (AiTokenUsage) -> Unit,
        onDelta: (String) -> Unit,
    ): Boolean {
        // Set by any chunk whose first candidate has a finishReason; chunks arriving after it are
        // still processed.
        var finished = false
        // Replaced by each chunk's usageMetadata, so only the last one seen is kept.
        var usage: AiTokenUsage? = null
        // done is true only when a "[DONE]" payload stopped reading; otherwise reading continues
        // until the stream ends.
        val done = readSseEvents(reader) { _, data ->
            val payload = data.trim()
            if (payload == "[DONE]") return@readSseEvents true
            // Empty data is skipped rather than parsed.
            if (payload.isEmpty()) return@readSseEvents false
            val chunk = JsonMini.parse(payload).asObject()?.entries ?: error("Malformed Gemini stream chunk")
            // An error object inside a chunk aborts the stream with its message.
            failure(chunk)?.let { error(it) }
            text(chunk).takeIf(String::isNotEmpty)?.let(onDelta)
            // A chunk without usageMetadata or promptTokenCount leaves the earlier usage in place.
            usage(chunk)?.let { usage = it }
            if (candidate(chunk)?.get("finishReason")?.asString() != null) finished = true
            false
        }
        val complete = done || finished
        // A cut-off stream reports no usage at all, even when its chunks carried counts.
        if (complete) usage?.let(onUsage)
        return complete
    }

    /** The joined text of the first candidate (thought parts left out) and the usage; blank text throws. */
    fun extractReply(body: String): Pair<String, AiTokenUsage?> {
        val root = JsonMini.parse(body).asObject()?.entries ?: error("Expected JSON object")
        failure(root)?.let { error(it) }
        val text = text(root)
        // Blank text covers both a missing candidate and a reply made only of thought parts. When
        // present, the promptFeedback blockReason goes into the error message.
        if (text.isBlank()) {
            val blocked = root["promptFeedback"]?.asObject()?.entries?.get("blockReason")?.asString()
            error(if (blocked != null) "Gemini blocked the prompt: $blocked" else "Empty assistant response")
        }
        return text to usage(root)
    }

    /**
     * Only the first candidate is read; any further candidates are ignored.
     */
    private fun candidate(root: Map<String, JsonValue>): Map<String, JsonValue>? =
        root["candidates"]?.asArray()?.items?.firstOrNull()?.asObject()?.entries

    private fun text(root: Map<String, JsonValue>): String =
        candidate(root)?.get("content")?.asObject()?.entries?.get("parts")?.asArray()?.items.orEmpty()
            .mapNotNull { part ->
                val fields = part.asObject()?.entries ?: return@mapNotNull null
                // Parts flagged thought:true are dropped, and parts with no string text, such as
                // inline data, yield nothing.
                if ((fields["thought"] as? JsonValue.JBool)?.value == true) null else fields["text"]?.asString()
            }
            .joinToString("")

    private fun failure(root: Map<String, JsonValue>): String? {
        // A JSON null error counts as no error.
        val error = root["error"]?.takeIf { it !is JsonValue.JNull } ?: return null
        // An error that is not an object with a string message yields the generic text.
        return error.asObject()?.entries?.get("message")?.asString() ?: "Gemini returned an error"
    }

    private fun usage(root: Map<String, JsonValue>): AiTokenUsage? {
        val fields = root["usageMetadata"]?.asObject()?.entries ?: return null
        // Without promptTokenCount no usage is returned at all.
        val input = (fields["promptTokenCount"] as? JsonValue.JNumber)?.value?.toInt() ?: return null
        // candidatesTokenCount is left out when the reply has no tokens yet.
        val output = (fields["candidatesTokenCount"] as? JsonValue.JNumber)?.value?.toInt() ?: 0
        return AiTokenUsage(input, output)
    }
}
