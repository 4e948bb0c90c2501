/*
 * Forwards a request for one profile's arena entry unchanged to answerFor.
 */
package com.lanlevio.futureai.data.arena

import com.lanlevio.futureai.domain.arena.ArenaEntry

internal suspend fun ArenaRunner.answerEntry(sessionId: String, profileId: String, prompt: String): ArenaEntry = answerFor(sessionId, profileId, prompt)
