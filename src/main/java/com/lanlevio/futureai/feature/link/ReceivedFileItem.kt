package com.lanlevio.futureai.feature.link

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.link.LinkReceivedFile
import com.lanlevio.futureai.ui.theme.appText

/**
 * Renders one row of the received-files list: the file wrapped in a LinkSurface that holds
 * ReceivedFileContent. Every row receives the same launcher and state holders, so one save or
 * delete id covers the whole list.
 */
@Composable
internal fun ReceivedFileItem(
    file: LinkReceivedFile,
    colors: LinkColors,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    savingFileId: MutableState<String?>,
    deleteId: MutableState<String?>,
) {
    LinkSurface(colors) {
        ReceivedFileContent(
            file = file,
            colors = colors,
            saveFile = saveFile,
            savingFileId = savingFileId,
            deleteId = deleteId,
        )
    }
}

/** Received file entry: its name, then a row with size and receive time plus save and delete buttons. */
@Composable
internal fun ColumnScope.ReceivedFileContent(
    file: LinkReceivedFile,
    colors: LinkColors,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    savingFileId: MutableState<String?>,
    deleteId: MutableState<String?>,
) {
    Text(
        text = file.name,
        color = colors.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Zero and negative receivedAtMs both count as missing, so the line shows the "unknown
        // time" text rather than a formatted time, e.g. "<size> · Unknown time".
        val timeText = if (file.receivedAtMs <= 0L) {
            appText("时间未知", "Unknown time")
        } else {
            formatReceivedAt(file.receivedAtMs)
        }
        Text(
            text = "${formatBytes(file.sizeBytes)} · $timeText",
            modifier = Modifier.weight(1f),
            color = colors.muted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The id is recorded before the picker opens, so the result knows which file to copy;
        // the file name is the suggested document name.
        TextButton(
            onClick = {
                setSavingFileId(savingFileId, file.id)
                saveFile.launch(file.name)
            },
        ) {
            ComposableSingletons.saveAsButtonLabel(this)
        }
        TextButton(onClick = { setDeleteId(deleteId, file.id) }) {
            ComposableSingletons.deleteButtonLabel(this)
        }
    }
}

internal fun setSavingFileId(state: MutableState<String?>, id: String) {
    state.value = id
}

/** Opens the "Delete inbox file?" confirmation for this id. */
internal fun setDeleteId(state: MutableState<String?>, id: String) {
    state.value = id
}
