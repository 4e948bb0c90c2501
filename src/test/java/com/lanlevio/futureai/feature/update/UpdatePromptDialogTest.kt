/*
 * Shows the update prompt for one release, opens the full notes, then presses update. The prompt
 * state lives in a mutableState, and every change the dialog reports is written back into it.
 * Setting it to null removes the dialog, which is how the test sees that it closed.
 */
package com.lanlevio.futureai.feature.update

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update prompt: notes in the app language, full notes on request, "update" closes and starts. */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun fullNotesThenUpdateClosesAndStarts() {
        // The notes carry a Chinese and an English section. Since no language is provided, the
        // dialog shows the Chinese title and only the Chinese line.
        val release = UpdateRelease(
            tag = "v1.8.3",
            versionName = "1.8.3",
            versionCode = 183,
            version = AppVersion.parse("1.8.3", 183)!!,
            channel = ReleaseChannel.FORMAL,
            isPrerelease = false,
            notes = "## 中文\n- 下载支持断点续传\n## English\n- Downloads resume",
            publishedAt = "2025-06-01T08:00:00Z",
            apk = null,
        )
        // The dialog is composed only while this holds a value, so onStateChange(null) removes it
        // from the screen.
        val prompt = mutableStateOf<UpdatePromptState?>(UpdatePromptState(release))
        var started: UpdateRelease? = null
        compose.setContent {
            prompt.value?.let { state ->
                UpdatePromptDialog(state, onStateChange = { prompt.value = it }, onStartUpdate = { started = it })
            }
        }

        compose.onNodeWithText("发现新版本 1.8.3").assertIsDisplayed()
        compose.onNodeWithText("- 下载支持断点续传").assertIsDisplayed()
        compose.onNodeWithTag("update-prompt-view-notes").performClick()
        compose.waitForIdle()
        // Viewing the notes is reported back as a new state with notesVisible set, and is not kept
        // inside the dialog.
        assertEquals(true, prompt.value?.notesVisible)

        compose.onNodeWithTag("update-prompt-start").performClick()
        compose.waitForIdle()
        // The start button both clears the prompt and passes the same release to onStartUpdate.
        assertNull(prompt.value)
        assertEquals(release, started)
    }
}
