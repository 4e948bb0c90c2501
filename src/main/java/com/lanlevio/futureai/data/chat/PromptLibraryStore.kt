/*
 * Stores the user's prompt templates as a JSON array string under one key in a SecureValueStore,
 * and converts them to and from a portable JSON envelope for export and import. Save and load both
 * cap the list at MAX_COUNT, drop duplicate ids and truncate fields, and both give every template
 * the same fixed category. Load silently drops bad records, while importPortable fails the whole
 * file and reports why through Result.
 */
package com.lanlevio.futureai.data.chat

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.domain.chat.PromptTemplate

/** Protected-storage persistence for the user-editable Prompt Library. */
class PromptLibraryStore(private val store: SecureValueStore) {
    /**
     * Records that lack a field, or whose field is blank, are skipped one by one. Any exception
     * during parsing makes the whole load return an empty list.
     */
    fun load(): List<PromptTemplate> = runCatching {
        JsonMini.parse(store.getString(KEY).orEmpty()).asArray()?.items.orEmpty().mapNotNull { item ->
            val fields = item.asObject()?.entries ?: return@mapNotNull null
            val id = fields["id"]?.asString()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val title = fields["title"]?.asString()?.trim()?.take(MAX_TITLE)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val prompt = fields["prompt"]?.asString()?.take(MAX_PROMPT)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            PromptTemplate(id, title, prompt, "自定义")
        }.distinctBy { it.id }.take(MAX_COUNT)
    }.getOrDefault(emptyList())

    /**
     * Blank and duplicate entries are dropped before take(MAX_COUNT), and blanks are checked again
     * after trimming. A whitespace-only title therefore removes its entry after the cap, which can
     * leave fewer than 100 saved. The return value is putString's result.
     */
    fun save(prompts: List<PromptTemplate>): Boolean {
        val json = prompts.asSequence()
            .filter { it.id.isNotBlank() && it.title.isNotBlank() && it.prompt.isNotBlank() }
            .distinctBy { it.id }
            .take(MAX_COUNT)
            .map { prompt -> prompt.copy(title = prompt.title.trim().take(MAX_TITLE), prompt = prompt.prompt.trim().take(MAX_PROMPT), category = "自定义") }
            .filter { it.title.isNotBlank() && it.prompt.isNotBlank() }
            .toList()
            .joinToString(",", "[", "]") { prompt ->
                "{\"id\":${JsonMini.quote(prompt.id)},\"title\":${JsonMini.quote(prompt.title)},\"prompt\":${JsonMini.quote(prompt.prompt)}}"
            }
        return store.putString(KEY, json)
    }

    companion object {
        const val KEY = "prompt_library_v1"
        const val MAX_COUNT = 100
        const val MAX_TITLE = 48
        const val MAX_PROMPT = 4_000

        /**
         * Unlike save, export neither filters nor trims. It keeps the first 100 entries and
         * truncates titles to 48 characters and prompts to 4,000.
         */
        fun exportPortable(prompts: List<PromptTemplate>): String =
            buildString {
                append("{\"format\":\"GatherAI.PromptLibrary\",")
                append("\"version\":\"1\",")
                append("\"prompts\":[")
                append(prompts.take(MAX_COUNT).joinToString(",") { prompt ->
                    "{\"id\":${JsonMini.quote(prompt.id)},\"title\":${JsonMini.quote(prompt.title.take(MAX_TITLE))},\"prompt\":${JsonMini.quote(prompt.prompt.take(MAX_PROMPT))}}"
                })
                append("]}")
            }

        fun importPortable(json: String): Result<List<PromptTemplate>> = runCatching {
            // The limit counts UTF-8 bytes, not characters. For example, 400,000 three-byte CJK
            // characters make 1.2 MB and are rejected.
            require(json.toByteArray(Charsets.UTF_8).size <= MAX_IMPORT_BYTES) { "提示词文件过大" }
            val root = JsonMini.parse(json).asObject()?.entries ?: error("文件格式无效")
            require(root["format"]?.asString() == "GatherAI.PromptLibrary" && root["version"]?.asString() == "1") { "文件版本不受支持" }
            val items = root["prompts"]?.asArray()?.items ?: error("文件中没有提示词列表")
            require(items.isNotEmpty() && items.size <= MAX_COUNT) { "提示词数量应为 1 至 $MAX_COUNT 项" }
            // Unlike load, a single invalid record fails the whole import. runCatching turns the
            // error message into Result.failure.
            items.map { item ->
                val fields = item.asObject()?.entries ?: error("提示词记录格式无效")
                val id = fields["id"]?.asString()?.takeIf(String::isNotBlank) ?: error("提示词缺少 ID")
                val title = fields["title"]?.asString()?.trim()?.take(MAX_TITLE)?.takeIf(String::isNotBlank) ?: error("提示词名称不能为空")
                val prompt = fields["prompt"]?.asString()?.trim()?.take(MAX_PROMPT)?.takeIf(String::isNotBlank) ?: error("提示内容不能为空")
                PromptTemplate(id, title, prompt, "自定义")
            }.distinctBy { it.id }.also { require(it.isNotEmpty()) { "文件中没有有效提示词" } }
        }

        const val MAX_IMPORT_BYTES = 1_000_000
    }
}
