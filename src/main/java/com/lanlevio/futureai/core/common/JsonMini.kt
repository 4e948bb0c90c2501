/*
 * Turns JSON text into a JsonValue tree and builds JSON string literals for output. parse hands
 * the text to a fresh Reader, whose pos is its only state. readValue dispatches on the next
 * character to the object, array, string, literal or number reader. Each of these advances pos
 * past what it consumed and recurses through readValue for nested values. Whitespace is skipped
 * only between tokens.
 */
package com.lanlevio.futureai.core.common

/** A parsed JSON value. Object key order is kept. */
sealed class JsonValue {
    /**
     * Backed by the LinkedHashMap built in readObject; a key repeated in the input keeps its first
     * position but takes the last value.
     */
    data class JObject(val entries: Map<String, JsonValue>) : JsonValue() {
        operator fun get(key: String): JsonValue? = entries[key]
    }

    data class JArray(val items: List<JsonValue>) : JsonValue()
    data class JString(val value: String) : JsonValue()
    /**
     * Every number becomes a Double, so integers beyond 2^53 lose precision.
     */
    data class JNumber(val value: Double) : JsonValue()
    data class JBool(val value: Boolean) : JsonValue()
    data object JNull : JsonValue()

    fun asObject(): JObject? = this as? JObject
    fun asArray(): JArray? = this as? JArray

    /** Only a JSON string gives its value; numbers and booleans give null. */
    fun asString(): String? = (this as? JString)?.value
}

/**
 * A small recursive-descent JSON reader and a string quoter. [parse] throws on malformed or
 * truncated input and on trailing text after the value.
 */
object JsonMini {
    fun parse(text: String): JsonValue {
        val reader = Reader(text)
        reader.skipSpace()
        // Empty or all-space input fails inside readValue with "Unexpected end".
        val value = reader.readValue()
        reader.skipSpace()
        // For "1 x" the number stops at the space, skipSpace moves pos to 2, and 2 is not the
        // length 3, so this throws.
        if (reader.pos != text.length) throw IllegalArgumentException("Unexpected text at ${reader.pos}")
        return value
    }

    /** A complete JSON string literal, quotes included. */
    fun quote(value: String): String {
        // The capacity fits the unescaped case plus two quotes; the builder grows when escapes are
        // added.
        val out = StringBuilder(value.length + 2)
        out.append('"')
        for (c in value) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
        return out.toString()
    }

    private class Reader(val text: String) {
        /**
         * Index of the next unread character; each reader method leaves it just past what it
         * consumed, and error messages report it.
         */
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        /**
         * Returns Nothing so that callers can use it after ?: and in when branches as an
         * expression.
         */
        fun fail(what: String): Nothing = throw IllegalArgumentException("$what at $pos")

        fun readValue(): JsonValue {
            if (pos >= text.length) fail("Unexpected end")
            return when (val c = text[pos]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> JsonValue.JString(readString())
                't' -> literal("true", JsonValue.JBool(true))
                'f' -> literal("false", JsonValue.JBool(false))
                'n' -> literal("null", JsonValue.JNull)
                else -> if (c == '-' || c in '0'..'9') readNumber() else fail("Unexpected '$c'")
            }
        }

        private fun literal(word: String, value: JsonValue): JsonValue {
            // readValue checked only the first letter, so the whole word must match here; text
            // right after it is not checked, and "truex" is rejected later by the end-of-input
            // check in parse.
            if (!text.startsWith(word, pos)) fail("Bad literal")
            pos += word.length
            return value
        }

        private fun readObject(): JsonValue {
            pos++
            val entries = LinkedHashMap<String, JsonValue>()
            skipSpace()
            // Handles {} up front. After a comma the loop demands a key, so a trailing comma, as
            // in {"a":1,}, fails with "Expected key".
            if (pos < text.length && text[pos] == '}') { pos++; return JsonValue.JObject(entries) }
            while (true) {
                skipSpace()
                if (pos >= text.length || text[pos] != '"') fail("Expected key")
                val key = readString()
                skipSpace()
                if (pos >= text.length || text[pos] != ':') fail("Expected ':'")
                pos++
                skipSpace()
                entries[key] = readValue()
                skipSpace()
                if (pos >= text.length) fail("Unexpected end")
                // pos++ consumes the separator before it is matched, so continue resumes just
                // after a comma.
                when (text[pos++]) {
                    ',' -> continue
                    '}' -> return JsonValue.JObject(entries)
                    else -> fail("Expected ',' or '}'")
                }
            }
        }

        private fun readArray(): JsonValue {
            pos++
            val items = ArrayList<JsonValue>()
            skipSpace()
            // A trailing comma, as in [1,], reaches readValue at ']' and fails with "Unexpected
            // ']'".
            if (pos < text.length && text[pos] == ']') { pos++; return JsonValue.JArray(items) }
            while (true) {
                skipSpace()
                items += readValue()
                skipSpace()
                if (pos >= text.length) fail("Unexpected end")
                when (text[pos++]) {
                    ',' -> continue
                    ']' -> return JsonValue.JArray(items)
                    else -> fail("Expected ',' or ']'")
                }
            }
        }

        private fun readString(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) fail("Unterminated string")
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        if (pos >= text.length) fail("Unterminated escape")
                        when (val e = text[pos++]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // Needs four more characters. Each escape yields one UTF-16 unit,
                                // so a surrogate pair written as two escapes is rebuilt by
                                // appending both halves.
                                if (pos + 4 > text.length) fail("Bad unicode escape")
                                val code = text.substring(pos, pos + 4).toIntOrNull(16) ?: fail("Bad unicode escape")
                                out.append(code.toChar())
                                pos += 4
                            }
                            else -> fail("Bad escape '$e'")
                        }
                    }
                    // Raw characters below U+0020 are refused inside strings; quote escapes
                    // exactly these when writing.
                    c < ' ' -> fail("Control character in string")
                    else -> out.append(c)
                }
            }
        }

        private fun readNumber(): JsonValue {
            val start = pos
            if (text[pos] == '-') pos++
            while (pos < text.length && (text[pos].isDigit() || text[pos] in ".eE+-")) pos++
            val raw = text.substring(start, pos)
            return JsonValue.JNumber(raw.toDoubleOrNull() ?: fail("Bad number '$raw'"))
        }
    }
}
