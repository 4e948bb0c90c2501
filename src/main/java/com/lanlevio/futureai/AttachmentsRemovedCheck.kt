/*
 * Deletes the attachments folder under filesDir on the IO dispatcher, returning true if it was
 * absent or fully removed.
 */
package com.lanlevio.futureai

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun attachmentsRemoved(activity: MainActivity): Boolean = withContext(Dispatchers.IO) {
    val attachments = File(activity.filesDir, "attachments")
    !attachments.exists() || attachments.deleteRecursively()
}
