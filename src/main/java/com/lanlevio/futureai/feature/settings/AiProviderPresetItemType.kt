/*
 * Wraps a per-preset content-type function as an index-based lookup for lazy lists; null results
 * pass through unchanged.
 */
package com.lanlevio.futureai.feature.settings

import com.lanlevio.futureai.domain.ai.AiProviderPreset

class AiProviderPresetItemType(private val contentType: (AiProviderPreset) -> Any?, private val items: List<AiProviderPreset>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
