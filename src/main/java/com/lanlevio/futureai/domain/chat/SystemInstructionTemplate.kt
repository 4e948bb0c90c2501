package com.lanlevio.futureai.domain.chat

/**
 * 一个系统指令模板：名称、指令正文、类别与收藏标记，保存在本机加密存储中。
 */
data class SystemInstructionTemplate(
    val id: String,
    val title: String,
    val instruction: String,
    val category: String,
    val isFavorite: Boolean = false,
)
