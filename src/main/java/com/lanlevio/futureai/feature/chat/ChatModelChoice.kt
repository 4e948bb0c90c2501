package com.lanlevio.futureai.feature.chat

import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.ai.ProviderProtocol

/**
 * One entry of the model picker: a model of a provider profile, or the automatic entry
 * ([AUTOMATIC_MODEL_ID]). id is the routing candidate id, unique across all choices.
 */
data class ChatModelChoice(
    val id: String,
    val isAutomatic: Boolean,
    val profileId: String,
    val providerName: String,
    val modelId: String,
    val displayName: String,
    val supportsImages: Boolean = false,
    val contextWindowTokens: Int? = null,
    val tasks: Set<ModelTask> = emptySet(),
    val providerProtocol: ProviderProtocol = ProviderProtocol.OPENAI_COMPATIBLE,
)

/** Id of the picker entry that routes each message to a model automatically. */
internal const val AUTOMATIC_MODEL_ID = "__gather_auto_model__"

/** Model and window of the last request, and how much of the window it used (0..1). */
data class ContextUsageDetails(
    val modelId: String,
    val contextWindowTokens: Int?,
    val recentContextUse: Float? = null,
)

/** Order of the drawer's session list (pinned sessions always come first). */
enum class SessionSortOrder { RECENT_ACTIVITY, CREATED }
