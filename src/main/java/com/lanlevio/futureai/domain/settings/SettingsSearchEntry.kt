package com.lanlevio.futureai.domain.settings

/** 设置搜索的一条结果：标题、所在分区和用于匹配的关键词。 */
data class SettingsSearchEntry(
    val title: String,
    val section: SettingsSection,
    val keywords: List<String> = emptyList()
)
