/*
 * Checks JsonMini both ways: quote followed by parse returns a string unchanged, even with control
 * characters, non-Latin text and emoji, while parse refuses malformed or cut-off input by
 * throwing.
 */
package com.lanlevio.futureai.core.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonMiniTest {
    @Test
    fun quotedTextParsesBackUnchanged() {
        val text = "quote \" slash \\ line\nreturn\r tab\t ctrl \u0001 中文 😀 </script>"
        assertEquals(text, JsonMini.parse(JsonMini.quote(text)).asString())
        val root = JsonMini.parse("""{"a":[1.5,-2e3,true,null],"b":"\u00e9\ud83d\ude00"}""").asObject()!!
        assertEquals(listOf(1.5, -2000.0), root["a"]!!.asArray()!!.items.take(2).map { (it as JsonValue.JNumber).value })
        assertEquals("é😀", root["b"]!!.asString())
        // Only strings answer asString().
        assertNull(root["a"]!!.asArray()!!.items[2].asString())
    }

    @Test
    fun malformedOrTruncatedJsonIsRefused() {
        listOf("", "{", """{"a":1,}""", """{"a":1} x""", """["a" "b"]""", "\"abc", "tru", "-", "1.2.3").forEach { bad ->
            assertTrue("accepted: $bad", runCatching { JsonMini.parse(bad) }.isFailure)
        }
    }
}
