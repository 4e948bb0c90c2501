/*
 * Answers one prompt for several profiles at once, running each answerEntry call in parallel on
 * the IO dispatcher.
 */
package com.lanlevio.futureai.data.arena

import com.lanlevio.futureai.domain.arena.ArenaEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ArenaRunner.runEntries(
    profileIds: List<String>,
    sessionId: String,
    prompt: String
): List<ArenaEntry> = coroutineScope {
    // Results follow the order of profileIds, and one failing call cancels the rest.
    profileIds.map { profileId ->
        async(Dispatchers.IO) { answerEntry(sessionId = sessionId, profileId = profileId, prompt = prompt) }
    }.awaitAll()
}
