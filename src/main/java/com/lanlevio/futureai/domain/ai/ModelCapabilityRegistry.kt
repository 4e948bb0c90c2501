/*
 * Turns provider profiles into routing candidates, and filters model catalogues down to chat
 * models, using only substrings of the lowercased model id. fromProfiles walks each profile's
 * modelIds and asks supportsImages and tasksFor for guesses. Readiness comes from
 * isAvailableForRouting and preference comes from routingPreference. The guesses are never
 * confirmed, so every candidate carries UNKNOWN evidence.
 */
package com.lanlevio.futureai.domain.ai

import java.util.Locale

/**
 * 把服务商配置展开为选模候选，并从模型目录中挑出可对话的模型。
 * 能力只按模型 id 推测（没有服务商声明），所以候选的 capabilityEvidence 都是 UNKNOWN。
 */
object ModelCapabilityRegistry {
    /** 嵌入、语音、绘图、审核等非对话模型的 id 片段。 */
    private val nonConversationMarkers = listOf(
        "embed", "embedding", "tts", "whisper", "transcribe", "speech", "audio",
        "dall-e", "image-", "imagen", "moderation", "rerank", "veo", "sora",
    )

    /** Keeps the order of [ids], drops blanks, repeats and ids of models that cannot chat. */
    fun conversationModelIds(ids: List<String>): List<String> = ids
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
        .filter { id ->
            val lower = id.lowercase(Locale.ROOT)
            // This is a plain substring test, so a marker anywhere in the id removes it. For
            // example, "text-embedding-3" contains "embed", and "chat-audio-preview" contains
            // "audio".
            nonConversationMarkers.none { it in lower }
        }

    /**
     * 每个配置的每个模型一个候选。配置自己的模型用配置 id 作候选 id，其他模型用
     * "配置 id::模型 id"，所以按配置 id 手动指定时选中的是配置的默认模型。
     */
    fun fromProfiles(profiles: List<AiSettings>): List<ModelCandidate> = profiles.flatMap { profile ->
        profile.modelIds().map { modelId ->
            ModelCandidate(
                id = if (modelId == profile.model.trim()) profile.id else "${profile.id}::$modelId",
                profileId = profile.id,
                providerName = profile.providerName.ifBlank { profile.name },
                modelId = modelId,
                enabled = profile.enabled,
                availability = if (profile.isAvailableForRouting) ProviderAvailability.READY else ProviderAvailability.UNAVAILABLE,
                supportsImages = supportsImages(modelId),
                tasks = tasksFor(modelId),
                preference = profile.routingPreference,
                capabilityEvidence = CapabilityEvidence.UNKNOWN,
            )
        }
    }

    /**
     * Image support is guessed from loose substrings. An id like "x-vl-7b" matches "vl", and any
     * id containing "gpt-" or "4o" also counts, whatever its real input types.
     */
    private fun supportsImages(modelId: String): Boolean {
        val id = modelId.lowercase(Locale.ROOT)
        return listOf("vl", "vision", "omni", "gemini", "claude", "gpt-", "4o", "5v", "4.5v", "4.6v").any { it in id }
    }

    /**
     * Every model gets GENERAL, and the other tasks are added independently, so one id can collect
     * several. For example, "deep-coder-pro" gives GENERAL, CODING (from "coder"), REASONING and
     * ANALYSIS (from "pro").
     */
    private fun tasksFor(modelId: String): Set<ModelTask> {
        val id = modelId.lowercase(Locale.ROOT)
        return buildSet {
            add(ModelTask.GENERAL)
            if (listOf("coder", "codestral", "code").any { it in id }) add(ModelTask.CODING)
            // REASONING and ANALYSIS are always added together from this one list. Short markers
            // like "pro" and "max" also match inside longer words.
            if (listOf("think", "reason", "-r1", "r1-", "pro", "opus", "max", "astra").any { it in id }) {
                add(ModelTask.REASONING)
                add(ModelTask.ANALYSIS)
            }
            // Any id containing "gemini" is given LONG_CONTEXT here and image support in
            // supportsImages.
            if (listOf("long", "gemini").any { it in id }) add(ModelTask.LONG_CONTEXT)
        }
    }
}
