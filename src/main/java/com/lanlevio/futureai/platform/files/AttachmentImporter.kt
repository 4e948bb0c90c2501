/*
 * Turns one picked content URI into a chat attachment. A display name and mime type are resolved
 * first, then the bytes are streamed into a new file under filesDir/attachments with a 20 MB cap,
 * and text-like files are read back as UTF-8 up to MAX_TEXT_CHARS. If the copy fails for any
 * reason, the partial file is deleted and the exception is passed on to the caller. If only the
 * text decoding fails, the import still succeeds with empty text.
 */
package com.lanlevio.futureai.platform.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.lanlevio.futureai.domain.model.ChatAttachment
import java.io.File
import java.util.UUID

/**
 * Copies a picked document into filesDir/attachments so the message keeps it after the picker's
 * grant ends. Text files also carry their text (sent to the model inline); images keep their
 * mime type and local path, from which the request reads the bytes.
 */
object AttachmentImporter {
    /** Largest file that is copied. */
    const val MAX_BYTES = 20L * 1024 * 1024

    /** Largest text that is read into [ChatAttachment.textContent]. */
    const val MAX_TEXT_CHARS = 100_000

    fun `import`(context: Context, uri: Uri): ChatAttachment {
        val resolver = context.contentResolver
        val name = displayName(context, uri)
        // The provider's type is used first and the guess from the file name second. The result is
        // lowercased so that the prefix and set checks in isText match.
        val mimeType = (resolver.getType(uri) ?: guessMimeType(name)).lowercase()
        val dir = File(context.filesDir, "attachments").apply { mkdirs() }
        // Anything other than ASCII letters, digits, '.', '_', '-' and the common CJK range
        // becomes '_', so "my report.pdf" becomes "my_report.pdf". takeLast(80) keeps the end of a
        // long name, which is where the extension is. The UUID prefix keeps two imports with the
        // same name apart.
        val safeName = name.replace(Regex("[^A-Za-z0-9._\\-\\u4e00-\\u9fa5]"), "_").takeLast(80)
        val target = File(dir, "${UUID.randomUUID()}-$safeName")
        try {
            val input = resolver.openInputStream(uri) ?: error("无法读取所选文件")
            input.use { stream ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        total += count
                        // The check runs after the count is added but before the write, so a chunk
                        // that crosses 20 MB throws IllegalArgumentException before it reaches the
                        // disk.
                        require(total <= MAX_BYTES) { "附件过大（上限 20 MB）：$name" }
                        output.write(buffer, 0, count)
                    }
                }
            }
        } catch (e: Exception) {
            // This removes the partial copy whether the stream could not be opened, a read failed
            // or the size check threw.
            target.delete()
            throw e
        }
        val text = if (isText(mimeType, name)) {
            // The text is read from the local copy, not from the provider. Any read or decoding
            // failure gives an empty string instead of an error.
            runCatching { target.readText(Charsets.UTF_8).take(MAX_TEXT_CHARS) }.getOrDefault("")
        } else {
            ""
        }
        return ChatAttachment(name = name, mimeType = mimeType, localPath = target.absolutePath, textContent = text)
    }

    private fun displayName(context: Context, uri: Uri): String {
        val queried = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        }.getOrNull()
        // Order of fallbacks: the provider's DISPLAY_NAME, then the last segment of the URI path,
        // then "attachment". Blank values are skipped at each step.
        return queried?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "attachment"
    }

    private fun guessMimeType(name: String): String {
        val extension = name.substringAfterLast('.', "").lowercase()
        // The platform's extension table is asked first; the when list only fills in when the
        // platform knows no type for that extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: when (extension) {
            "txt", "md", "csv", "log", "kt", "java", "py", "js", "ts", "xml", "yaml", "yml" -> "text/plain"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "application/octet-stream"
        }
    }

    /**
     * Either test is enough, so a ".md" file that the provider reports as application/octet-stream
     * still counts as text.
     */
    private fun isText(mimeType: String, name: String): Boolean =
        mimeType.startsWith("text/") || mimeType in TEXT_TYPES ||
            name.substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS

    private val TEXT_TYPES = setOf("application/json", "application/xml", "application/x-yaml", "application/javascript")
    private val TEXT_EXTENSIONS = setOf("txt", "md", "csv", "log", "json", "xml", "yaml", "yml", "kt", "java", "py", "js", "ts")
}
