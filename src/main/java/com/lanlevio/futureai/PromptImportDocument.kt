/*
 * Merges imported templates into the custom prompt library, dropping duplicate IDs and entries
 * past the size limit, and saves before updating the in-memory list.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.chat.PromptLibraryStore
import com.lanlevio.futureai.domain.chat.PromptTemplate
import com.lanlevio.futureai.feature.chat.ChatViewModel

internal fun importPromptDocument(
    imported: Result<List<PromptTemplate>>,
    viewModel: ChatViewModel,
    promptLibraryStore: PromptLibraryStore,
    customPrompts: MutableState<List<PromptTemplate>>
) {
    val error = imported.exceptionOrNull()
    if (error != null) {
        viewModel.showNotice(error.message?.take(120) ?: "提示词文件无效")
        return
    }
    val importedPrompts = imported.getOrThrow()
    val existing = MainActivity.readCustomPrompts(customPrompts)
    val existingIds = existing.mapTo(mutableSetOf()) { it.id }
    // add returns false for an ID already in the set, so templates that clash with existing ones
    // or with earlier imports are skipped.
    val uniqueImported = importedPrompts.filter { existingIds.add(it.id) }
    // The library holds at most 100 templates.
    val accepted = uniqueImported.take((PromptLibraryStore.MAX_COUNT - existing.size).coerceAtLeast(0))
    val merged = existing + accepted
    when {
        accepted.isEmpty() -> viewModel.showNotice("没有新增模板；已存在的 ID 或已满的模板库会被跳过")
        promptLibraryStore.save(merged) -> {
            // State changes only after a successful save, and skipped counts both duplicates and
            // templates cut off by the limit.
            MainActivity.writeCustomPrompts(customPrompts, merged)
            val skipped = importedPrompts.size - accepted.size
            viewModel.showNotice("已导入 ${accepted.size} 项${if (skipped > 0) "，跳过 $skipped 项重复或超出上限的模板" else ""}")
        }
        else -> viewModel.showNotice("提示词导入未保存，请检查设备存储空间")
    }
}
