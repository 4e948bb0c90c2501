package com.lanlevio.futureai.domain.ai

/**
 * Keeps the given order; no ids yields an empty list.
 */
private fun catalogModels(vararg ids: String): List<AiModelPreset> {
    return ids.map { AiModelPreset(it) }
}
