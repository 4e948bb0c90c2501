package com.lanlevio.futureai.platform.link

import android.net.Uri
import android.provider.OpenableColumns
import com.lanlevio.futureai.domain.link.GatherLinkState
import com.lanlevio.futureai.domain.link.LinkSharedFile
import kotlinx.coroutines.flow.update
import java.util.UUID

private suspend fun LocalGatherLinkSession.setSharedFiles(contentUris: List<String>) {
    val files = buildList {
        // Duplicates are removed before the cap, so up to 100 distinct URIs are read.
        contentUris.distinct().take(100).forEach { contentUri ->
            runCatching {
                // A failure for one URI skips only that file, and the shortfall is reported below.
                val uri = Uri.parse(contentUri)
                // This fallback name is used when the provider returns no usable display name.
                var name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "文件"
                var sizeBytes: Long? = null
                resolver.query(
                    uri,
                    arrayOf(
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE,
                    ),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (nameIndex >= 0) {
                            name = cursor.getString(nameIndex)?.takeIf { it.isNotBlank() } ?: name
                        }
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                            // Negative sizes are treated as unknown.
                            sizeBytes = cursor.getLong(sizeIndex).takeIf { it >= 0L }
                        }
                    }
                }
                add(
                    LinkSharedFile(
                        id = UUID.randomUUID().toString(),
                        name = safeFilename(name),
                        mimeType = safeMimeType(resolver.getType(uri)),
                        sizeBytes = sizeBytes,
                        contentUri = contentUri,
                    ),
                )
            }
        }
    }
    // The new list replaces all earlier shared files rather than merging with them.
    sharedFiles.clear()
    files.forEach { file -> sharedFiles[file.id] = file }
    mutableState.update {
        it.copy(
            sharedFiles = files,
            message = when {
                // The cap message takes precedence over the partial-access message.
                contentUris.size > 100 -> "最多共享 100 个文件。"
                files.size < contentUris.distinct().size -> "已加入 ${files.size} 个可读取文件；部分文件无法访问。"
                else -> "已更新共享文件。"
            },
            error = null,
        )
    }
}
