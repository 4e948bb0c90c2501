/*
 * Renders one row of the onboarding provider list from an (id, label) pair picked by index. The
 * row shows the label, plus a subtitle when a matching preset exists. It shows a check glyph when
 * the row's id equals the shared providerId. The click handler comes from passing a
 * SelectEntryAction to dialogAction. That action writes into the same MutableState holders this
 * class receives, so the selection state is shared with whoever owns those states.
 */
package com.lanlevio.futureai.feature.onboarding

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.ai.AiProviderPresets
import com.lanlevio.futureai.ui.components.dialogAction
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph

class OnboardingItemContent(
	private val items: List<Pair<String, String>>,
	private val providerId: MutableState<String>,
	private val apiKey: MutableState<String>,
	private val message: MutableState<String?>,
	private val picker: MutableState<String?>,
	private val spec: LiquidSpec
) {
	@Composable
	fun invoke(
		itemScope: LazyItemScope,
		index: Int
	) {
		// The index must be valid for items, or the lookup throws. It is expected to come from a
		// list built over the same items.
		val entry = items[index]
		val id = entry.first
		val label = entry.second
		// Keyed on the providerId holder and this row's id, so the action is rebuilt only when one
		// of those changes, not on every recomposition.
		val selectEntry = remember(providerId, id) {
			SelectEntryAction(id, providerId, apiKey, message, picker)
		}
		val onSelect = dialogAction(selectEntry)
		Row(
			modifier = Modifier.fillMaxWidth().clip(ContinuousCornerShape(12.dp)).clickable(onClick = onSelect).padding(12.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
				Text(label, color = spec.text, fontSize = 13.sp)
				// Linear search of the presets by id; an id with no preset or no subtitle shows
				// the label alone.
				val sub = AiProviderPresets.all.firstOrNull { it.id == id }?.subtitle
				if (sub != null) {
					Text(sub, color = spec.muted, fontSize = 11.sp)
				}
			}
			// Reading providerId.value here lets the check mark follow selection changes made by
			// any row.
			if (id == providerId.value) FutureGlyph("check", tint = spec.accentBright, size = 18.dp)
		}
	}
}
