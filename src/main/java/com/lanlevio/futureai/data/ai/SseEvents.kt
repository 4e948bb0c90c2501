package com.lanlevio.futureai.data.ai

import java.io.BufferedReader

/**
 * Reads server-sent events line by line. Each event (ended by a blank line, or by the end of the
 * stream) goes to [onEvent] with its `event:` type ("" when absent) and its `data:` lines joined
 * by newlines; comment lines (":") are skipped. Reading stops as soon as [onEvent] returns true,
 * and the result says whether it did; false means the stream ended first.
 */
internal fun readSseEvents(reader: BufferedReader, onEvent: (type: String, data: String) -> Boolean): Boolean {
    val data = StringBuilder()
    var type = ""
    var hasData = false

    fun dispatch(): Boolean {
        val done = hasData && onEvent(type, data.toString())
        data.setLength(0)
        hasData = false
        type = ""
        return done
    }

    while (true) {
        val line = reader.readLine() ?: return dispatch()
        when {
            line.isEmpty() -> if (dispatch()) return true
            line.startsWith(":") -> Unit
            line.startsWith("event:") -> type = line.substringAfter(':').trim()
            line.startsWith("data:") -> {
                if (hasData) data.append('\n')
                data.append(line.substringAfter(':').removePrefix(" "))
                hasData = true
            }
        }
    }
}

/** Appends each attachment the way the chat wires send it: images through [image], text files as a named text part. */
internal fun com.lanlevio.futureai.domain.model.ChatMessage.attachmentParts(
    image: (mimeType: String, base64: String) -> String,
    text: (String) -> String,
): List<String> = attachments.mapNotNull { attachment ->
    if (attachment.mimeType.startsWith("image/")) {
        val bytes = runCatching { java.io.File(attachment.localPath).readBytes() }
            .getOrElse { throw IllegalArgumentException("Attached image is unavailable", it) }
        image(attachment.mimeType, OpenAiWire.encodeBase64(bytes))
    } else if (attachment.textContent.isNotBlank()) {
        text("【附件：${attachment.name}】\n${attachment.textContent}")
    } else {
        null
    }
}
