/*
 * Reads a user-picked document into memory through the content resolver and parses it as a
 * portable prompt library. It then hands the success-or-failure result, the view model, the store
 * and the custom prompt state to the overloaded importPromptDocument on the main thread.
 */
package com.lanlevio.futureai

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.chat.PromptLibraryStore
import com.lanlevio.futureai.domain.chat.PromptTemplate
import com.lanlevio.futureai.feature.chat.ChatViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPromptDocument(
    activity: MainActivity,
    uri: Uri,
    viewModel: ChatViewModel,
    promptLibraryStore: PromptLibraryStore,
    customPrompts: MutableState<List<PromptTemplate>>
) {
    // Size, read and parse failures all land in result instead of throwing, so
    // importPromptDocument(result, …) on the main thread handles every outcome.
    val result = runCatching {
        // A null stream from the resolver becomes an error through the elvis, so it is caught like
        // any other read failure.
        val document = activity.contentResolver.openInputStream(uri)?.use { stream ->
            val bytes = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val count = stream.read(chunk)
                if (count < 0) break
                // The running total is checked before the chunk is buffered, so an oversized file
                // fails without storing the excess; a file exactly at the limit passes because the
                // test is <=.
                total += count
                // Prompt files are limited to 1,000,000 bytes
                require(total <= PromptLibraryStore.MAX_IMPORT_BYTES) { "提示词文件过大" }
                bytes.write(chunk, 0, count)
            }
            bytes.toByteArray()
        } ?: error("无法读取所选文件")
        // Bytes decode as UTF-8, and getOrThrow rethrows a failed parse so runCatching records it.
        PromptLibraryStore.importPortable(String(document, Charsets.UTF_8)).getOrThrow()
    }
    withContext(Dispatchers.Main) { importPromptDocument(result, viewModel, promptLibraryStore, customPrompts) }
}
