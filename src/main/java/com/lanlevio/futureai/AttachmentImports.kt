/*
 * Imports picked URIs as chat attachments and hands them to the view model.
 */
package com.lanlevio.futureai

import android.net.Uri

import com.lanlevio.futureai.feature.chat.ChatViewModel
import com.lanlevio.futureai.platform.files.AttachmentImporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importAndAddAttachments(
    activity: MainActivity,
    uris: List<Uri>,
    viewModel: ChatViewModel
) {
    val attachments = uris.map { uri -> AttachmentImporter.`import`(activity, uri) }
    // All imports finish before one batched add, which is made on the main dispatcher.
    withContext(Dispatchers.Main) { viewModel.addAttachments(attachments) }
}
