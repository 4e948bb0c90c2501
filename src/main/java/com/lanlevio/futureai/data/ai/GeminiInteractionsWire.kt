/*
 * Converts chat history into JSON request bodies for a Gemini interactions endpoint and reads the
 * replies, either from one complete response body or from a server-sent event stream. Request
 * building, reply extraction and streaming are independent entry points that share no state. Reply
 * extraction and streaming both read token counts through the private usage helper. All JSON is
 * written by hand with JsonMini.quote escaping and read with JsonMini.parse.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import java.io.BufferedReader
import java.io.File

object GeminiInteractionsWire {
    fun buildRequestBody(
        messages: List<ChatMessage>,
        model: String,
        stream: Boolean,
        temperature: Double? = null,
        maxOutputTokens: Int? = null,
        systemInstruction: String = ""
    ): String {
        // Merges the non-blank systemInstruction with the content of every SYSTEM message,
        // separated by blank lines. For example, an empty instruction plus one system message "Be
        // brief" gives "Be brief".
        val instructions = listOf(systemInstruction)
            .filter(String::isNotBlank)
            .plus(messages.filter { it.role == MessageRole.SYSTEM }.map(ChatMessage::content))
            .joinToString("\n\n")
        val input = buildList {
            // SYSTEM messages are left out here because they already went into instructions.
            // ASSISTANT turns become model_output and every other role becomes user_input.
            messages.filter { it.role != MessageRole.SYSTEM }.forEach { message ->
                val role = if (message.role == MessageRole.ASSISTANT) {
                    "model_output"
                } else {
                    "user_input"
                }
                // Each turn's text part comes first, followed by its attachments. Image
                // attachments are read from disk and sent as base64. Other attachments are inlined
                // as text under a header with their name. Attachments that are neither images nor
                // carry text are dropped.
                add("""{"type":${JsonMini.quote(role)},"content":[${buildList {
                    add("""{"type":"text","text":${JsonMini.quote(message.content)}}""")
                    message.attachments.forEach { attachment ->
                        if (attachment.mimeType.startsWith("image/")) {
                            val bytes = runCatching { File(attachment.localPath).readBytes() }
                                .getOrElse { throw IllegalArgumentException("Attached image is unavailable", it) }
                            add("""{"type":"image","mime_type":${JsonMini.quote(attachment.mimeType)},"data":${JsonMini.quote(OpenAiWire.encodeBase64(bytes))}}""")
                        } else if (attachment.textContent.isNotBlank()) {
                            add("""{"type":"text","text":${JsonMini.quote("【附件：${attachment.name}】\n${attachment.textContent}")}}""")
                        }
                    }
                }.joinToString(",")}]}""")
            }
        }
        // Throws IllegalArgumentException when every message was a system message, so no request
        // is built without a turn.
        require(input.isNotEmpty()) { "At least one user or assistant message is required" }
        return buildString {
            append("""{"model":""")
            append(JsonMini.quote(model))
            append(""","input":[""")
            append(input.joinToString(","))
            append("""],"store":false""")
            if (stream) append(""","stream":true""")
            if (instructions.isNotBlank()) append(""","system_instruction":""").append(JsonMini.quote(instructions))
            // The generation_config object is written only when at least one setting is present,
            // and the comma only when both are. For example, 0.7 and 256 give
            // {"temperature":0.7,"max_output_tokens":256}.
            if (temperature != null || maxOutputTokens != null) {
                append(""","generation_config":{""")
                if (temperature != null) append("\"temperature\":").append(temperature)
                if (temperature != null && maxOutputTokens != null) append(',')
                if (maxOutputTokens != null) append("\"max_output_tokens\":").append(maxOutputTokens)
                append('}')
            }
            append('}')
        }
    }

    /**
     * Returns the reply text paired with token usage, which is null if it is absent or incomplete.
     */
    fun extractReply(body: String): Pair<String, AiTokenUsage?> {
        val root = JsonMini.parse(body).asObject()?.entries ?: error("Expected JSON object")
        // Concatenates, in order, the text parts of every step whose type is model_output. Steps
        // and parts of any other type are skipped.
        val modelOutput = root["steps"]
            ?.asArray()
            ?.items
            ?.mapNotNull { step ->
                val fields = step.asObject()?.entries ?: return@mapNotNull null
                if (fields["type"]?.asString() != "model_output") return@mapNotNull null
                fields["content"]?.asArray()?.items.orEmpty().mapNotNull { part ->
                    val partFields = part.asObject()?.entries ?: return@mapNotNull null
                    if (partFields["type"]?.asString() == "text") partFields["text"]?.asString() else null
                }.joinToString("")
            }
            .orEmpty()
            .joinToString("")
        // Falls back to output_text when the steps yield only whitespace. If both are blank, the
        // check below throws IllegalStateException.
        val text = modelOutput.ifBlank { root["output_text"]?.asString().orEmpty() }
        check(text.isNotBlank()) { "Empty assistant response" }
        val usage = root["usage"]?.asObject()?.entries?.usage()
        return text to usage
    }

    /**
     * Parses server-sent events line by line. Text deltas are passed to onDelta and usage to
     * onUsage. Returns true only if [DONE] or interaction.completed was seen, and false if the
     * reader ran out first.
     */
    fun stream(
        reader: BufferedReader,
        onUsage: (AiTokenUsage) -> Unit,
        onDelta: (String) -> Unit
    ): Boolean {
        val data = StringBuilder()
        var eventType = ""
        var completed = false

        fun dispatch() {
            // A blank line with no pending data only clears any event: name.
            if (data.isEmpty()) {
                eventType = ""
                return
            }
            val payload = data.toString().trim()
            data.setLength(0)
            if (payload == "[DONE]") {
                completed = true
                return
            }
            val event = JsonMini.parse(payload).asObject()?.entries
                ?: error("Malformed Gemini stream event")
            // An event_type inside the JSON takes precedence over the preceding event: line.
            // Unrecognized types are ignored.
            val type = event["event_type"]?.asString() ?: eventType
            when (type) {
                "step.delta" -> {
                    val delta = event["delta"]?.asObject()?.entries
                    if (delta?.get("type")?.asString() == "text") {
                        delta["text"]?.asString()?.let(onDelta)
                    }
                }
                "interaction.completed" -> {
                    event["interaction"]?.asObject()?.entries?.get("usage")?.asObject()?.entries?.usage()
                        ?.let(onUsage)
                    completed = true
                }
                "interaction.failed" -> {
                    // Throws IllegalStateException with the most specific error message available,
                    // which ends the stream.
                    error(
                        event["error"]?.asObject()?.entries?.get("message")?.asString()
                            ?: event["interaction"]?.asObject()?.entries?.get("error")?.asString()
                            ?: "Gemini interaction failed"
                    )
                }
            }
            eventType = ""
        }

        while (!completed) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) {
                dispatch()
            } else if (line.startsWith("event:")) {
                eventType = line.substringAfter(':').trim()
            } else if (line.startsWith("data:")) {
                // Consecutive data: lines form one payload joined by newlines.
                if (data.isNotEmpty()) data.append('\n')
                data.append(line.substringAfter(':').trimStart())
            }
        }
        // Flushes a final event that was not followed by a blank line.
        if (!completed) dispatch()
        return completed
    }

    /**
     * Accepts either naming scheme for each count. Returns null unless both counts are present and
     * non-negative.
     */
    private fun Map<String, JsonValue>.usage(): AiTokenUsage? {
        val input = (this["total_input_tokens"] as? JsonValue.JNumber)?.value?.toInt()
            ?: (this["promptTokenCount"] as? JsonValue.JNumber)?.value?.toInt()
        val output = (this["total_output_tokens"] as? JsonValue.JNumber)?.value?.toInt()
            ?: (this["candidatesTokenCount"] as? JsonValue.JNumber)?.value?.toInt()
        return if (input != null && output != null && input >= 0 && output >= 0) {
            AiTokenUsage(input, output)
        } else {
            null
        }
    }
}
