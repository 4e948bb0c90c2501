/*
 * Declares the categories, handling states and stored shape of the events that ProactiveEngine
 * deduplicates by dedupKey, notifies and moves between states.
 */
package com.lanlevio.futureai.domain.proactive

/** 提醒中心事件的来源类别。 */
enum class ProactiveEventType {
    HEALTH_ISSUE,
    TASK_FAILED,
    UPDATE_AVAILABLE,
}

/** 提醒中心事件的处理状态。 */
enum class ProactiveStatus {
    PENDING,
    SNOOZED,
    /**
     * A muted event keeps blocking new events with its dedupKey, because ProactiveEngine.emit
     * searches all stored events for it.
     */
    MUTED,
    RESOLVED,
}

/**
 * 提醒中心的一条事件。同一 [dedupKey] 的未处理事件只保留一条，再次出现时累加 [occurrences]。
 *
 * [relatedKind] 指向关联页面："CHECK"（健康检查，[relatedId] 为 checkId）、"TASK"（任务 id）、
 * "UPDATE"（版本名）。[notifiedAtMs] 为发出系统通知的时间；通知被系统拦截时为 null，且
 * [notificationDegraded] 为 true。
 */
data class ProactiveEvent(
    val eventId: String,
    val type: ProactiveEventType,
    val dedupKey: String,
    val title: String,
    val detail: String,
    val severity: Int,
    val createdAtMs: Long,
    val lastSeenAtMs: Long,
    val occurrences: Int,
    val status: ProactiveStatus,
    val relatedKind: String,
    val relatedId: String,
    val snoozedUntilMs: Long?,
    val notifiedAtMs: Long?,
    val notificationDegraded: Boolean,
)
