/*
 * Viewing the notes returns a copy of the state with the notes shown, while starting the update or
 * choosing later returns null.
 */
package com.lanlevio.futureai.feature.update

object UpdatePromptReducer {
    fun reduce(state: UpdatePromptState, action: UpdatePromptAction): UpdatePromptState? = when (action) {
        UpdatePromptAction.VIEW_NOTES -> state.copy(notesVisible = true)
        UpdatePromptAction.START_UPDATE,
        UpdatePromptAction.LATER,
        -> null
    }
}
