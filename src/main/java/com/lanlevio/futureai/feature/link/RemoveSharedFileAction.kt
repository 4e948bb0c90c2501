/*
 * Wraps shared-file removal as a no-argument callback: each invoke launches removeSharedFile in
 * the given scope and returns without waiting for it to finish.
 */
package com.lanlevio.futureai.feature.link

import androidx.compose.runtime.State
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState
import com.lanlevio.futureai.domain.link.LinkSharedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveSharedFileAction(
    private val scope: CoroutineScope,
    private val session: GatherLinkSession,
    private val state: State<GatherLinkState>,
    private val file: LinkSharedFile
) : () -> Unit {
    override fun invoke() {
        // State is read when the coroutine runs, not when this action is created.
        scope.launch {
            removeSharedFile(session, state, file)
        }
    }
}
