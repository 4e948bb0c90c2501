/*
 * A callback that stores each reported token usage in a shared AtomicReference, overwriting the
 * previous value; null is stored as given.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.domain.ai.AiTokenUsage
import java.util.concurrent.atomic.AtomicReference

internal class UsageRecorder(
    private val target: AtomicReference<AiTokenUsage?>,
) : (AiTokenUsage?) -> Unit {
    override fun invoke(usage: AiTokenUsage?) = target.set(usage)
}
