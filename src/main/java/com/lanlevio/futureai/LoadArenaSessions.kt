/*
 * Copies the stored arena sessions and the reputation views into their two Compose state holders,
 * sessions first, so any composable reading those states recomposes with the persisted data once
 * each read finishes.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.data.arena.FileArenaRepository
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.reputation.ReputationView

/**
 * Loads the persisted arena sessions and reputation views and publishes them.
 */
internal suspend fun loadArenaSessions(
    arenaRepository: FileArenaRepository,
    reputationStore: ReputationStore,
    arenaSessions: MutableState<List<ArenaSession>>,
    reputationViews: MutableState<List<ReputationView>>,
) {
    arenaSessions.value = arenaRepository.all()
    reputationViews.value = reputationStore.allViews()
}
