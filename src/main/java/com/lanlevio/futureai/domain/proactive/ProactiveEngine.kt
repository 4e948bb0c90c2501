package com.lanlevio.futureai.domain.proactive

import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 提醒中心：接收健康问题、任务失败与可用更新等事件，按 dedupKey 去重，保存到 [repository]，
 * 并为每条新事件经 [sink] 发出一条系统通知。
 *
 * 稍后提醒（snooze）的事件仍在中心列表里，到期后回到 PENDING 并再次通知；静音（mute）的事件
 * 离开列表，之后同一 dedupKey 的事件不再出现；确认完成（resolve）的事件离开列表，同一问题再次
 * 出现时会作为新事件提醒。
 */
class ProactiveEngine(
    private val repository: ProactiveRepository,
    private val sink: ProactiveNotificationSink? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Serialises read-modify-write sequences, so two emits of one key cannot both create an event. */
    private val mutex = Mutex()

    /**
     * Raises an event or, when an unresolved event with the same [dedupKey] exists, refreshes it
     * (text, severity, last seen time, occurrence count) without notifying again. Nothing is raised
     * while an event under this key is muted. Returns the stored event, or null when muted.
     */
    suspend fun emit(
        type: ProactiveEventType,
        dedupKey: String,
        title: String,
        detail: String,
        severity: Int,
        relatedKind: String,
        relatedId: String,
    ): ProactiveEvent? = mutex.withLock {
        val now = clock()
        val existing = repository.unresolvedByDedupKey(dedupKey)
        if (existing != null) {
            val updated = existing.copy(
                title = title,
                detail = detail,
                severity = severity,
                lastSeenAtMs = now,
                occurrences = existing.occurrences + 1,
                relatedKind = relatedKind,
                relatedId = relatedId,
            )
            repository.save(updated)
            return@withLock updated
        }
        if (repository.all().any { it.dedupKey == dedupKey && it.status == ProactiveStatus.MUTED }) {
            return@withLock null
        }
        val event = ProactiveEvent(
            eventId = "evt-$now-${UUID.randomUUID().toString().take(8)}",
            type = type,
            dedupKey = dedupKey,
            title = title,
            detail = detail,
            severity = severity,
            createdAtMs = now,
            lastSeenAtMs = now,
            occurrences = 1,
            status = ProactiveStatus.PENDING,
            relatedKind = relatedKind,
            relatedId = relatedId,
            snoozedUntilMs = null,
            notifiedAtMs = null,
            notificationDegraded = false,
        )
        // Stored before notifying, so an event survives a failure of the notification itself.
        repository.save(event)
        notified(event).also { repository.save(it) }
    }

    /**
     * Events to show in the centre, newest first: pending ones and snoozed ones whose time has not
     * come yet. Snoozes that have run out wake up (and notify) first.
     */
    suspend fun center(): List<ProactiveEvent> = mutex.withLock {
        wakeExpiredSnoozes()
        repository.all()
            .filter { it.status == ProactiveStatus.PENDING || it.status == ProactiveStatus.SNOOZED }
            .sortedWith(compareByDescending<ProactiveEvent> { it.lastSeenAtMs }.thenByDescending { it.createdAtMs })
    }

    /** Every stored event, whatever its status (the activity history lists them all). */
    suspend fun all(): List<ProactiveEvent> = mutex.withLock { repository.all() }

    suspend fun resolve(eventId: String) = update(eventId) {
        it.copy(status = ProactiveStatus.RESOLVED, snoozedUntilMs = null)
    }

    /** Mutes this kind of event: later emits with the same dedupKey are dropped. */
    suspend fun mute(eventId: String) = update(eventId) {
        it.copy(status = ProactiveStatus.MUTED, snoozedUntilMs = null)
    }

    suspend fun snooze(eventId: String, untilMs: Long) = update(eventId) {
        it.copy(status = ProactiveStatus.SNOOZED, snoozedUntilMs = untilMs)
    }

    /**
     * Called once at start-up: snoozes that ran out while the app was gone return to PENDING, and
     * every pending event that never reached the system tray (the process died before, or
     * notifications were blocked) is notified again.
     */
    suspend fun recoverOnStartup() = mutex.withLock {
        wakeExpiredSnoozes()
        repository.all()
            .filter { it.status == ProactiveStatus.PENDING && it.notifiedAtMs == null }
            .forEach { repository.save(notified(it)) }
    }

    private suspend fun update(eventId: String, change: (ProactiveEvent) -> ProactiveEvent) {
        mutex.withLock {
            val event = repository.byId(eventId) ?: return@withLock
            repository.save(change(event))
        }
    }

    private suspend fun wakeExpiredSnoozes() {
        val now = clock()
        repository.all()
            .filter { it.status == ProactiveStatus.SNOOZED && (it.snoozedUntilMs ?: 0L) <= now }
            .forEach { repository.save(notified(it.copy(status = ProactiveStatus.PENDING, snoozedUntilMs = null))) }
    }

    /** Posts the event through the sink; a missing or failing sink marks the event degraded. */
    private suspend fun notified(event: ProactiveEvent): ProactiveEvent {
        val delivered = try {
            sink?.notify(event) ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        return event.copy(
            notifiedAtMs = if (delivered) clock() else null,
            notificationDegraded = !delivered,
        )
    }
}
