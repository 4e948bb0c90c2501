/*
 * Builds one prompt row from an index into items and passes PromptLibraryItem three callbacks. The
 * first hands the prompt text to onInsert through dialogAction. The second sets editing to this
 * prompt and creating to true. The third stores the prompt in deleteTarget. The MutableState
 * fields belong to the caller, so it sees these writes.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.chat.PromptTemplate
import com.lanlevio.futureai.ui.components.dialogAction

internal class PromptLibraryItemContent(
    private val items: List<PromptTemplate>,
    private val onInsert: (String) -> Unit,
    private val editing: MutableState<PromptTemplate?>,
    private val creating: MutableState<Boolean>,
    private val deleteTarget: MutableState<PromptTemplate?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, and each callback below
        // captures this prompt.
        val prompt = items[index]
        PromptLibraryItem(
            prompt,
            dialogAction {
                onInsert(prompt.prompt)
            },
            {
                editing.value = prompt
                creating.value = true
            },
            {
                deleteTarget.value = prompt
            }
        )
    }
}
