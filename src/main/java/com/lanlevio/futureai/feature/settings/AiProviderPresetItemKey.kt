/*
 * Wraps a per-preset key function as an index-based key lookup for lazy lists, reading each preset
 * by position.
 */
package com.lanlevio.futureai.feature.settings

import com.lanlevio.futureai.domain.ai.AiProviderPreset

class AiProviderPresetItemKey(private val key: (AiProviderPreset) -> Any, private val items: List<AiProviderPreset>) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
