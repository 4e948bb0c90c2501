/*
 * Collects a Boolean flow into a shared follow-latest flag that composition can read.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FollowLatestCollector(
    private val followLatestState: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false emission is ignored, so this collector can turn following on but never off.
        if (value) {
            followLatest = true
        }
    }

    var followLatest: Boolean
        get() = followLatestState.value
        set(value) {
            followLatestState.value = value
        }
}
