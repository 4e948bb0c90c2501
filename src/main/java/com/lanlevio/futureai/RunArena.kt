/*
 * Runs the arena once for a prompt and a list of ids under the GENERAL model task. arenaRunning
 * stays true while it runs. Afterwards the stored sessions and reputation views are reloaded into
 * Compose state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.arena.ArenaRunner
import com.lanlevio.futureai.data.arena.FileArenaRepository
import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.reputation.ReputationView

/**
 * Runs the arena with the given [ids] roster, then reloads the
 * persisted sessions and reputation views.
 */
internal suspend fun runArena(
    arenaRepository: FileArenaRepository,
    reputationStore: ReputationStore,
    arenaRunning: MutableState<Boolean>,
    arenaRunner: ArenaRunner,
    prompt: String,
    ids: List<String>,
    arenaSessions: MutableState<List<ArenaSession>>,
    reputationViews: MutableState<List<ReputationView>>,
) {
    arenaRunning.value = true
    // runCatching discards any exception from the run, so arenaRunning still drops back to false
    // and the reload still happens, showing whatever the repository holds.
    runCatching { arenaRunner.run(prompt, ids, ModelTask.GENERAL) }
    arenaRunning.value = false
    arenaSessions.value = arenaRepository.all()
    reputationViews.value = reputationStore.allViews()
}
