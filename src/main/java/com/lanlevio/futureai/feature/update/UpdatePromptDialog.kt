/*
 * Shows the update prompt for one release and sends each button press and the dismiss gesture
 * through one local choose helper, which hands the reducer's result back to the caller through
 * onStateChange. Every visible text is picked through appText from two variants, and the release
 * notes are passed through localizedReleaseNotes once for each variant. The notes area has three
 * forms, picked in order: a placeholder when the notes are blank, a scrolling full view when
 * notesVisible is set, or otherwise a six-line preview with a button that asks for the full view.
 */
package com.lanlevio.futureai.feature.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

/**
 * The prompt shown when a check found an update: version, channel, date and the release notes in
 * the app's language. Every choice goes through UpdatePromptReducer: "full notes" keeps the prompt
 * open with the whole notes, "update" and "later" close it (onStateChange(null)); "update" then
 * calls onStartUpdate with the release.
 */
@Composable
internal fun UpdatePromptDialog(
    state: UpdatePromptState,
    onStateChange: (UpdatePromptState?) -> Unit,
    onStartUpdate: (UpdateRelease) -> Unit,
) {
    val release = state.release
    // The new state is handed back before onStartUpdate runs, so for START_UPDATE the caller first
    // sees whatever UpdatePromptReducer returns and only then starts the update. The release comes
    // from the state of this composition, not from the reduced state.
    fun choose(action: UpdatePromptAction) {
        onStateChange(UpdatePromptReducer.reduce(state, action))
        if (action == UpdatePromptAction.START_UPDATE) onStartUpdate(release)
    }
    // Both localized forms are computed on every recomposition, and appText then keeps only one of
    // them.
    val notes = appText(
        localizedReleaseNotes(release.notes, false),
        localizedReleaseNotes(release.notes, true),
    )
    // The when covers both ReleaseChannel values, so a new channel will not compile until it gets
    // a label here.
    val channel = when (release.channel) {
        ReleaseChannel.FORMAL -> appText("正式版", "Release")
        ReleaseChannel.INTERNAL_DEV -> appText("内部开发", "Internal")
    }
    // take(10) keeps the first ten characters, which is the date part when publishedAt starts with
    // a yyyy-MM-dd stamp; a blank value shows the date-unknown label.
    val published = release.publishedAt.take(10).ifBlank { appText("日期未知", "date unknown") }
    // Dismissing outside the buttons counts as LATER, so it goes through the reducer like the
    // Later button.
    GatherAlertDialog(
        onDismissRequest = { choose(UpdatePromptAction.LATER) },
        modifier = Modifier.testTag("update-prompt"),
        confirmButton = {
            GatherButton(
                onClick = { choose(UpdatePromptAction.START_UPDATE) },
                modifier = Modifier.testTag("update-prompt-start"),
            ) {
                Text(appText("立即更新", "Update now"))
            }
        },
        dismissButton = {
            GatherTextButton(
                onClick = { choose(UpdatePromptAction.LATER) },
                modifier = Modifier.testTag("update-prompt-later"),
            ) {
                Text(appText("稍后", "Later"))
            }
        },
        title = {
            Text(appText("发现新版本 ${release.versionName}", "Version ${release.versionName} is available"))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "$channel · ${appText("发布于", "Published")} $published",
                    color = FuturePalette.Muted,
                    fontSize = 12.sp,
                )
                // Order matters: blank notes are checked first, so a release without notes never
                // gets the scroll area or the read-more button, even when notesVisible is set.
                when {
                    notes.isBlank() -> Text(
                        text = appText("此版本没有发布说明。", "This release has no notes."),
                        color = FuturePalette.Muted,
                        fontSize = 13.sp,
                    )
                    // The full notes scroll inside the dialog so the buttons stay in view.
                    state.notesVisible -> Text(
                        text = notes,
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState())
                            .testTag("update-prompt-notes"),
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                    else -> {
                        // The read-more button below appears whenever the full view is off,
                        // whether or not the six-line preview actually cuts the notes short.
                        Text(
                            text = notes,
                            modifier = Modifier.testTag("update-prompt-notes"),
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // With zero horizontal content padding, the button's label starts at the
                        // same left edge as the notes above it.
                        GatherTextButton(
                            onClick = { choose(UpdatePromptAction.VIEW_NOTES) },
                            modifier = Modifier.testTag("update-prompt-view-notes"),
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                        ) {
                            Text(appText("查看完整发布说明", "Read the full release notes"), fontSize = 12.sp)
                        }
                    }
                }
            }
        },
    )
}
