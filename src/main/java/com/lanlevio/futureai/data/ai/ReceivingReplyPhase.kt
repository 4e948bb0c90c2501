/*
 * Adapts a phase callback into a no-argument trigger that reports RECEIVING_REPLY.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.domain.ai.AiRequestPhase

internal fun onPhaseReceivingReply(onPhase: (AiRequestPhase) -> Unit): () -> Unit = { onPhase(AiRequestPhase.RECEIVING_REPLY) }
