/*
 * Suspending contract that loads all chat sessions and saves a snapshot, returning whether the
 * save succeeded.
 */
package com.lanlevio.futureai.domain.chat

/** 聊天会话的加载与保存。 */
interface ChatSessionsRepository {
    suspend fun load(): ChatSessionsLoad
    suspend fun save(snapshot: ChatSessionsSnapshot): Boolean
}
