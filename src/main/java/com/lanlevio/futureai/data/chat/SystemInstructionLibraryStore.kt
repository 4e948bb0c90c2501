/*
 * Persists the system-instruction template library as a JSON array under one key in
 * SecureValueStore, and converts it to and from a portable export document. Stored and imported
 * records go through the same decode, which trims text and cuts it to the MAX_ limits; save and
 * export go through normalized and encode. Loading is forgiving and drops bad entries, while
 * importing is all-or-nothing.
 */
package com.lanlevio.futureai.data.chat

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate

/** Protected-storage persistence for the system-instruction template library. */
class SystemInstructionLibraryStore(private val store: SecureValueStore) {
    /** Any parse or storage failure yields an empty list; invalid entries are skipped. */
    fun load(): List<SystemInstructionTemplate> = runCatching {
        // Duplicate ids keep the first entry, and anything past MAX_COUNT is cut off rather than
        // rejected.
        JsonMini.parse(store.getString(KEY).orEmpty()).asArray()?.items.orEmpty()
            .mapNotNull { decode(it) }
            .distinctBy { it.id }
            .take(MAX_COUNT)
    }.getOrDefault(emptyList())

    fun save(templates: List<SystemInstructionTemplate>): Boolean {
        // Normalizing happens before the blank check, so a title of only spaces is dropped instead
        // of saved.
        val clean = templates.asSequence()
            .map { it.normalized() }
            .filter { it.id.isNotBlank() && it.title.isNotBlank() && it.instruction.isNotBlank() }
            .distinctBy { it.id }
            .toList()
        // The count is taken after blanks and duplicate ids are dropped: 101 valid, distinct
        // templates return false and nothing is written, unlike load, which truncates.
        if (clean.size > MAX_COUNT) return false
        return store.putString(KEY, clean.joinToString(",", "[", "]") { encode(it) })
    }

    companion object {
        const val KEY = "system_instruction_library_v1"
        const val FORMAT = "GatherAI.SystemInstructionLibrary"
        const val MAX_COUNT = 100
        const val MAX_TITLE = 48
        const val MAX_CATEGORY = 24
        const val MAX_INSTRUCTION = 10_000
        const val MAX_IMPORT_CHARS = 1_000_000

        /**
         * Takes the first MAX_COUNT templates before normalizing; unlike save, it does not drop
         * blank entries.
         */
        fun exportPortable(templates: List<SystemInstructionTemplate>): String =
            "{\"format\":\"$FORMAT\",\"version\":\"1\",\"templates\":" +
                templates.take(MAX_COUNT).joinToString(",", "[", "]") { encode(it.normalized()) } + "}"

        /** One malformed record fails the whole import with a user-facing message. */
        fun importPortable(json: String): Result<List<SystemInstructionTemplate>> = runCatching {
            require(json.length <= MAX_IMPORT_CHARS) { "模板内容过大" }
            val root = JsonMini.parse(json).asObject()?.entries ?: error("文件格式无效")
            require(root["format"]?.asString() == FORMAT && root["version"]?.asString() == "1") { "文件版本不受支持" }
            val items = root["templates"]?.asArray()?.items ?: error("文件中没有模板列表")
            // An empty template list is rejected rather than imported as an empty library.
            require(items.isNotEmpty() && items.size <= MAX_COUNT) { "模板数量应为 1 至 $MAX_COUNT 项" }
            items.map { decode(it) ?: error("模板记录无效：需要 ID、名称和指令") }.distinctBy { it.id }
        }

        /**
         * Category falls back to 通用 only after trimming, so a category of spaces also becomes 通用.
         */
        private fun SystemInstructionTemplate.normalized() = copy(
            title = title.trim().take(MAX_TITLE),
            instruction = instruction.trim().take(MAX_INSTRUCTION),
            category = category.trim().take(MAX_CATEGORY).ifBlank { "通用" },
        )

        private fun encode(template: SystemInstructionTemplate): String =
            "{\"id\":${JsonMini.quote(template.id)},\"title\":${JsonMini.quote(template.title)}," +
                "\"instruction\":${JsonMini.quote(template.instruction)},\"category\":${JsonMini.quote(template.category)}," +
                "\"isFavorite\":${template.isFavorite}}"

        private fun decode(value: JsonValue): SystemInstructionTemplate? {
            val entries = value.asObject()?.entries ?: return null
            val id = entries["id"]?.asString()?.takeIf { it.isNotBlank() } ?: return null
            // Title is trimmed, then cut to MAX_TITLE, then must be non-blank; a 60-character
            // title keeps its first 48.
            val title = entries["title"]?.asString()?.trim()?.take(MAX_TITLE)?.takeIf { it.isNotBlank() } ?: return null
            val instruction = entries["instruction"]?.asString()?.trim()?.take(MAX_INSTRUCTION)?.takeIf { it.isNotBlank() } ?: return null
            // ifBlank turns a blank category into null so the elvis supplies the default; a
            // missing category gets the same default.
            val category = entries["category"]?.asString()?.trim()?.take(MAX_CATEGORY)?.ifBlank { null } ?: "通用"
            val favorite = (entries["isFavorite"] as? JsonValue.JBool)?.value ?: false
            return SystemInstructionTemplate(id, title, instruction, category, favorite)
        }
    }
}
