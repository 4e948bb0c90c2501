/*
 * Resets the reputation store and publishes its views to Compose state.
 */
package com.lanlevio.futureai

import androidx.compose.runtime.MutableState
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.reputation.ReputationView

suspend fun resetReputationAndRefresh(
    reputationStore: ReputationStore,
    reputationViews: MutableState<List<ReputationView>>
) {
    reputationStore.reset(null, null)
    // Reloading after the reset makes the UI show the store's new contents instead of the old
    // list.
    reputationViews.value = reputationStore.allViews()
}
