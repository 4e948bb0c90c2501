package com.lanlevio.futureai.feature.audit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One row of the activity history. [kind] is "TASK", "REPAIR" or "NOTIFY"; [id] is unique across
 * all kinds (it keys the list); [atMs] is the epoch time the entry happened.
 */
data class AuditEntry(
    val id: String,
    val kind: String,
    val message: String,
    val atMs: Long,
)

/**
 * The activity history as a plain-text document for export: a title line, then one line per entry
 * with local time, kind and message, in the given order.
 */
internal fun auditDocument(entries: List<AuditEntry>, nowMs: Long = System.currentTimeMillis()): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    return buildString {
        append("审计与历史 / Activity history\n")
        append("导出时间 / Exported: ").append(format.format(Date(nowMs))).append('\n')
        append("共 ${entries.size} 条 / ${entries.size} entries\n\n")
        entries.forEach { e ->
            append(format.format(Date(e.atMs))).append("  ").append(e.kind).append("  ")
            append(e.message.replace('\n', ' ')).append('\n')
        }
    }
}
