/*
 * Reads and rewrites the whole task document for every operation. Each public method takes the
 * mutex, moves to the IO dispatcher, loads the list with read, changes it and, when needed, writes
 * it back with persist. TaskCodec does the encoding and decoding of each task.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.domain.task.TaskAggregate
import com.lanlevio.futureai.domain.task.TaskRepository
import com.lanlevio.futureai.domain.task.TaskStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * File-backed [TaskRepository]: every task lives in one JSON document, newest first, guarded by a
 * single mutex. File IO runs on the IO dispatcher. An unreadable file loads as an empty list.
 */
class FileTaskRepository(
    private val file: File,
    private val codec: TaskCodec = TaskCodec(),
) : TaskRepository {
    private val mutex = Mutex()

    private fun read(): List<TaskAggregate> = runCatching {
        if (!file.isFile) emptyList()
        else JsonMini.parse(file.readText()).asObject()?.get("tasks")?.asArray()?.items.orEmpty()
            .mapNotNull { codec.decodeAggregate(it) }
            .sortedByDescending { it.task.createdAtMs }
    }.getOrElse { emptyList() }

    private fun persist(tasks: List<TaskAggregate>) {
        val text = buildString {
            append("{\"version\":1,\"tasks\":[")
            // Sorting here makes the stored order follow createdAtMs, not the order save passes
            // in, so a resaved task does not jump to the front.
            tasks.sortedByDescending { it.task.createdAtMs }.joinTo(this, ",") { codec.aggregate(it) }
            append("]}")
        }
        file.parentFile?.mkdirs()
        // Written beside the target and renamed, so a crash mid-write leaves the old document.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text)
        // If the rename fails, the text goes straight to the target and the temporary file is
        // removed.
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
    }

    override suspend fun load(): List<TaskAggregate> = mutex.withLock {
        withContext(Dispatchers.IO) { read() }
    }

    override suspend fun save(aggregate: TaskAggregate) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Replacing by id keeps one entry per task id.
            persist(listOf(aggregate) + read().filter { it.task.id != aggregate.task.id })
        }
    }

    override suspend fun delete(taskId: String) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val tasks = read()
            val kept = tasks.filter { it.task.id != taskId }
            // Rewrites the file only when the id was actually found.
            if (kept.size != tasks.size) persist(kept)
        }
    }

    override suspend fun clearFinished(): Int = mutex.withLock {
        withContext(Dispatchers.IO) {
            val tasks = read()
            // SUCCEEDED, FAILED and CANCELLED are cleared; every other status, including PAUSED,
            // stays. The result is the number removed, so 7 tasks with 3 finished returns 3.
            val kept = tasks.filter { it.task.status !in FINISHED }
            if (kept.size != tasks.size) persist(kept)
            tasks.size - kept.size
        }
    }

    private companion object {
        val FINISHED = setOf(TaskStatus.SUCCEEDED, TaskStatus.FAILED, TaskStatus.CANCELLED)
    }
}
