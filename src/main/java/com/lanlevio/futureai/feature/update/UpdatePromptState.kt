package com.lanlevio.futureai.feature.update

/** The update prompt shown after a check found a release; notesVisible shows the full notes. */
data class UpdatePromptState(
    val release: UpdateRelease,
    val notesVisible: Boolean = false,
)

/** What the user chose in the update prompt (see UpdatePromptReducer). */
enum class UpdatePromptAction { VIEW_NOTES, START_UPDATE, LATER }
