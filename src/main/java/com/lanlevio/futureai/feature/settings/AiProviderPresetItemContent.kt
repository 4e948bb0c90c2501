/*
 * Builds the row renderer for each index in a lazy list of AI provider presets inside a provider
 * picker. Each row shows a preset's label and subtitle, and is highlighted with a "Selected" tag
 * when the preset that AiProviderPresets.match finds for the current settings has the same id.
 * Tapping a row turns the preset into new AiSettings, hands them to onSettingsChanged, and then
 * closes the picker through the shared providerPickerOpen state. The index must be within the
 * bounds of items.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.domain.ai.AiProviderPreset
import com.lanlevio.futureai.domain.ai.AiProviderPresets
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.ui.components.dialogAction
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

import java.util.UUID

/**
 * Returns a lambda instead of drawing anything, so the caller can pass it as the lazy list's item
 * content for each index.
 */
fun aiProviderPresetItemContent(
    items: List<AiProviderPreset>,
    settings: AiSettings,
    spec: LiquidSpec,
    savedProfile: AiSettings?,
    onSettingsChanged: (AiSettings) -> Unit,
    providerPickerOpen: MutableState<Boolean>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val preset = items[index]
    val selected = AiProviderPresets.match(settings)?.id == preset.id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ContinuousCornerShape(14.dp))
            .background(
                if (selected) {
                    FuturePalette.cyan.copy(alpha = 0.16f)
                } else {
                    spec.surfaceTint.copy(alpha = 0.56f)
                }
            )
            .clickable(onClick = dialogAction {
                // Another endpoint or protocol counts as a provider switch.
                val providerChanged = !(
                    settings.baseUrl.trimEnd('/').equals(preset.baseUrl.trimEnd('/'), ignoreCase = true) &&
                        settings.providerProtocol == preset.protocol
                    )
                // A switch with a saved profile starts from fresh settings under a new profile id.
                val base = if (providerChanged && savedProfile != null) {
                    // On a switch with a saved profile, everything except the fields copied below
                    // resets to AiSettings defaults under a new random profile id.
                    AiSettings(profileId = UUID.randomUUID().toString())
                } else {
                    // With no switch, or with no saved profile, the current settings are the base,
                    // so their other fields carry over.
                    settings
                }
                val model = if (providerChanged) {
                    // Takes the preset's first model on a switch, or an empty string if the preset
                    // lists none.
                    preset.models.firstOrNull()?.id ?: ""
                } else {
                    // On the same provider, a chosen model stays; a blank one falls back to the
                    // preset's first model, so preset models [m1, m2] give m1.
                    base.model.ifBlank { preset.models.firstOrNull()?.id ?: "" }
                }
                // The label and protocol are always written, even without a switch;
                // availableModels is cleared only on a switch.
                onSettingsChanged(
                    base.copy(
                        baseUrl = preset.baseUrl,
                        model = model,
                        providerName = preset.label,
                        availableModels = if (providerChanged) "" else base.availableModels,
                        providerProtocol = preset.protocol
                    )
                )
                // Runs after the new settings are handed off, so the picker closes only once the
                // choice has been applied.
                providerPickerOpen.value = false
            })
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the remaining width, which pushes the "Selected"
        // tag to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                preset.label,
                color = FuturePalette.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                preset.subtitle,
                color = FuturePalette.muted,
                fontSize = 11.sp
            )
        }
        // When match returns null, no row shows the tag.
        if (selected) {
            Text(
                appText("\u5df2\u9009", "Selected"),
                color = FuturePalette.cyan,
                fontSize = 11.sp
            )
        }
    }
}
