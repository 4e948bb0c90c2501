/*
 * Checks SystemInstructionLibraryStore over an in-memory SecureValueStore: saving drops a template
 * with a blank title, the rest loads back, and exportPortable output returns unchanged through
 * importPortable.
 */
package com.lanlevio.futureai.data.chat

import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The instruction template library: saved, exported as a document and imported back; bad input refused. */
class SystemInstructionLibraryStoreTest {
    private class MemoryStore : SecureValueStore {
        val values = mutableMapOf<String, String>()
        override fun getString(key: String): String? = values[key]
        /**
         * Every write succeeds, so save results come only from the library's own rules.
         */
        override fun putString(key: String, plainText: String): Boolean = true.also { values[key] = plainText }
        override fun contains(key: String): Boolean = key in values
    }

    @Test
    fun savedTemplatesExportAndImportBack() {
        val store = SystemInstructionLibraryStore(MemoryStore())
        val template = SystemInstructionTemplate("t1", "Reviewer", "Review \"code\" strictly.", "编程", isFavorite = true)
        // The copy has a whitespace-only title and is left out, so load returns the first template
        // alone.
        assertTrue(store.save(listOf(template, template.copy(id = "t2", title = "   "))))
        assertEquals(listOf(template), store.load())

        val imported = SystemInstructionLibraryStore.importPortable(SystemInstructionLibraryStore.exportPortable(store.load()))
        assertEquals(listOf(template), imported.getOrThrow())
        // A document whose format is not the library's own is refused with this message.
        assertEquals("文件版本不受支持", SystemInstructionLibraryStore.importPortable("""{"format":"other","version":"1","templates":[]}""").exceptionOrNull()?.message)
    }
}
