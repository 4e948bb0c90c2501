/*
 * Calls reset on the reputation store with both arguments null, then re-reads every view into the
 * Compose state so observers see the store's state after the reset.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.reputation.ReputationView

/**
 * Resets the reputation store and re-publishes its views.
 */
internal suspend fun resetReputation(
    reputationStore: ReputationStore,
    reputationViews: MutableState<List<ReputationView>>,
) {
    reputationStore.reset(null, null)
    reputationViews.value = reputationStore.allViews()
}
