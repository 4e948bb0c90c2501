/*
 * Maps each provider protocol to a factory and builds a provider on demand. The default map covers
 * four protocols, each through a constructor reference used as an AiProviderFactory.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.ProviderProtocol

class AiProviderRegistry(
    private val factories: Map<ProviderProtocol, AiProviderFactory> = mapOf(
        ProviderProtocol.OPENAI_COMPATIBLE to AiProviderFactory(::OpenAiCompatProvider),
        ProviderProtocol.ANTHROPIC_MESSAGES to AiProviderFactory(::AnthropicMessagesProvider),
        ProviderProtocol.GEMINI_INTERACTIONS to AiProviderFactory(::GeminiInteractionsProvider),
        ProviderProtocol.GEMINI_GENERATE_CONTENT to AiProviderFactory(::GeminiGenerateContentProvider)
    )
) {
    /**
     * A protocol without a factory yields an UnsupportedProtocolProvider instead of null or an
     * exception, so a call always returns a provider.
     */
    fun create(protocol: ProviderProtocol, configProvider: () -> AiChatConfig?): AiProvider =
        factories[protocol]?.create(configProvider) ?: UnsupportedProtocolProvider(protocol)

    /**
     * Returns the map's key set, so a custom map passed to the constructor changes what is
     * reported here.
     */
    fun supportedProtocols(): Set<ProviderProtocol> = factories.keys
}
