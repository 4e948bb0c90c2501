package com.lanlevio.futureai.domain.chat

/**
 * 一个提示词模板。category 是 [BuiltInPromptLibrary.categories] 中的一项，自定义模板为 "自定义"。
 */
data class PromptTemplate(
    val id: String,
    val title: String,
    val prompt: String,
    val category: String,
)
