/*
 * Draws one shared-file row inside a LinkSurface: the name beside a remove button, then a line
 * with size and MIME type. The same scope, session, state and file passed to SharedFileItem reach
 * SharedFileContent unchanged. There they are used only to build the remove button's
 * RemoveSharedFileAction. The size falls back to a localized text when it is unknown.
 */
package com.lanlevio.futureai.feature.link

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState
import com.lanlevio.futureai.domain.link.LinkSharedFile
import com.lanlevio.futureai.ui.theme.appText
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row of the shared-files list: the file wrapped in a LinkSurface that holds
 * SharedFileContent.
 */
@Composable
internal fun SharedFileItem(
    file: LinkSharedFile,
    colors: LinkColors,
    scope: CoroutineScope,
    session: GatherLinkSession,
    state: State<GatherLinkState>,
) {
    // The surface's content lambda has a ColumnScope receiver, which lets the ColumnScope
    // extension SharedFileContent be called here.
    LinkSurface(colors) {
        SharedFileContent(
            file = file,
            colors = colors,
            scope = scope,
            session = session,
            state = state,
        )
    }
}

/** Shared file entry: a row with the file name and the remove button, then its size and MIME type. */
@Composable
internal fun ColumnScope.SharedFileContent(
    file: LinkSharedFile,
    colors: LinkColors,
    scope: CoroutineScope,
    session: GatherLinkSession,
    state: State<GatherLinkState>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the name all the width the button leaves, so a long name wraps to two
        // lines and then ellipsizes instead of pushing the button off the row.
        Text(
            text = file.name,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Keyed on all four inputs, the action is built once and reused across recompositions
        // until one of them changes.
        val onRemove = remember(scope, session, state, file) {
            RemoveSharedFileAction(scope, session, state, file)
        }
        // 6.dp horizontal padding keeps the button narrower than a default TextButton beside the
        // name.
        TextButton(
            onClick = onRemove,
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            // The label lambda gets the button's RowScope as this.
            ComposableSingletons.removeSharedFileButtonLabel(this)
        }
    }
    // A null sizeBytes shows the "size unknown" text in place of formatBytes, e.g.
    // "Size unknown · application/pdf".
    val sizeText = file.sizeBytes?.let { formatBytes(it) } ?: appText("大小未知", "Size unknown")
    // Top padding of 2.dp sets this line under the name row; a long MIME type is cut to one line
    // with an ellipsis.
    Text(
        text = "$sizeText · ${file.mimeType}",
        modifier = Modifier.padding(top = 2.dp),
        color = colors.muted,
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
