/*
 * Runs one arena round for the prompt across the given ids, then reloads the stored sessions and
 * reputation views into Compose state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.arena.ArenaRunner
import com.lanlevio.futureai.data.arena.FileArenaRepository
import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.reputation.ReputationView

suspend fun runArenaAndRefresh(
    arenaRepository: FileArenaRepository,
    reputationStore: ReputationStore,
    arenaRunning: MutableState<Boolean>,
    arenaRunner: ArenaRunner,
    prompt: String,
    ids: List<String>,
    arenaSessions: MutableState<List<ArenaSession>>,
    reputationViews: MutableState<List<ReputationView>>
) {
    arenaRunning.value = true
    // Any exception from the run is caught and dropped, so the running flag still clears and both
    // lists still reload after a failure.
    runCatching {
        arenaRunner.run(prompt, ids, ModelTask.GENERAL)
    }
    arenaRunning.value = false
    arenaSessions.value = arenaRepository.all()
    reputationViews.value = reputationStore.allViews()
}
