/*
 * Builds an AiProvider around a lambda that yields the current chat config, or null.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiProvider

fun interface AiProviderFactory {
    fun create(configProvider: () -> AiChatConfig?): AiProvider
}
