/*
 * Shared building blocks for the settings pages: a scrolling page column, a glass group card, rows
 * for switches, read-only values, actions, segmented choices, sliders and integer input, a confirm
 * dialog and a result line. Each reads its colours from LocalLiquidSpec. Values belong to the
 * caller and come back through callbacks. The only state held here is scroll position and the
 * local text of SettingsNumberField, which passes a value up only once it parses and fits the
 * range.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherSegmentedControl
import com.lanlevio.futureai.ui.components.GatherSwitch
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.softSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape

/** 分区页的滚动列；顶部留出悬浮标题栏的高度。 */
@Composable
internal fun SettingsPageColumn(topPadding: Dp, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding is part of the scrolled content and the
    // top gap scrolls away with the page. The gap is the header height plus 8.dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = topPadding + 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** 一组设置项，放在一块柔和的玻璃底上；[title] 为空时不显示组标题。 */
@Composable
internal fun SettingsGroup(title: String = "", content: @Composable ColumnScope.() -> Unit) {
    val spec = LocalLiquidSpec.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .softSurface(ContinuousCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (title.isNotEmpty()) {
            Text(title, color = spec.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        content()
    }
}

/** 标题与可选说明；说明为空时不占位。 */
@Composable
private fun SettingsLabel(title: String, subtitle: String, modifier: Modifier = Modifier) {
    val spec = LocalLiquidSpec.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = spec.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        if (subtitle.isNotEmpty()) {
            Text(subtitle, color = spec.muted, fontSize = 11.sp, lineHeight = 14.sp)
        }
    }
}

@Composable
internal fun SettingsSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, subtitle: String = "") {
    // The whole row toggles, not just the switch. A tap sends the inverted checked value, so the
    // switch moves only once the caller feeds the new value back.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the remaining width and wrap, while the switch keeps its
        // own size at the right.
        SettingsLabel(title, subtitle, Modifier.weight(1f).padding(end = 10.dp))
        GatherSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** 只读的一行：左侧名称，右侧取值。 */
@Composable
internal fun SettingsInfoRow(label: String, value: String) {
    val spec = LocalLiquidSpec.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, and the value stays at its natural width on the right
        // edge.
        Text(label, color = spec.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = spec.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** 一行说明加一个操作按钮；[danger] 用警示色。 */
@Composable
internal fun SettingsActionRow(
    title: String,
    subtitle: String,
    action: String,
    onClick: () -> Unit,
    danger: Boolean = false,
    enabled: Boolean = true,
) {
    val spec = LocalLiquidSpec.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SettingsLabel(title, subtitle, Modifier.weight(1f).padding(end = 10.dp))
        GatherTextButton(onClick = onClick, enabled = enabled) {
            Text(action, color = if (danger) spec.danger else spec.accentBright, fontSize = 12.sp)
        }
    }
}

/** 分段选择，选项为 (值, 文案)。 */
@Composable
internal fun <T> SettingsChoice(title: String, options: List<Pair<T, String>>, selected: T, onSelected: (T) -> Unit, subtitle: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsLabel(title, subtitle)
        GatherSegmentedControl(options = options, selected = selected, onSelected = onSelected)
    }
}

/** 连续取值的滑块，[valueText] 显示在标题右侧。 */
@Composable
internal fun SettingsSliderRow(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    valueText: String,
    onValueChange: (Float) -> Unit,
    steps: Int = 0,
) {
    val spec = LocalLiquidSpec.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SettingsLabel(title, "", Modifier.weight(1f))
            Text(valueText, color = spec.muted, fontSize = 12.sp)
        }
        // The thumb is drawn at a clamped value, so a stored value outside the range shows at the
        // nearest end. The stored value changes only when the user drags.
        Slider(
            value = value.coerceIn(range.start, range.endInclusive),
            onValueChange = onValueChange,
            valueRange = range,
            steps = steps,
            colors = SliderDefaults.colors(
                thumbColor = spec.accent,
                activeTrackColor = spec.accent,
                inactiveTrackColor = spec.surfaceEdge,
            ),
        )
    }
}

/**
 * 整数输入框。文本在本地保存，读成 [range] 内的整数时才通过 [onValue] 交出（[allowBlank] 时留空交出 null），
 * 所以输入途中的中间值不会被改写；[value] 从外部改变（如选了预设）时文本随之更新。
 */
@Composable
internal fun SettingsNumberField(
    label: String,
    value: Long?,
    onValue: (Long?) -> Unit,
    range: LongRange,
    allowBlank: Boolean = false,
    key: Any? = null,
    placeholder: (@Composable () -> Unit)? = null,
    labelContent: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // Remembered per key. A new key, such as another profile id, resets the text from value, so
    // digits typed for one item do not carry over to the next.
    var text by remember(key) { mutableStateOf(value?.toString().orEmpty()) }
    LaunchedEffect(value) {
        // Rewrites the text only when it no longer parses to value. Typing "007" passes 7 up, and
        // when value comes back as 7 the text stays "007". A blank box paired with a null value is
        // also left alone.
        if (text.toLongOrNull() != value && !(text.isBlank() && value == null)) text = value?.toString().orEmpty()
    }
    GatherOutlinedTextField(
        value = text,
        onValueChange = { raw ->
            val cleaned = raw.filterIndexed { index, c -> c.isDigit() || (c == '-' && index == 0) }.take(12)
            text = cleaned
            val parsed = cleaned.toLongOrNull()
            when {
                // A blank box without allowBlank, a number outside the range, or a lone "-"
                // updates only the text; the caller keeps the last good value.
                cleaned.isBlank() && allowBlank -> onValue(null)
                parsed != null && parsed in range -> onValue(parsed)
            }
        },
        modifier = modifier,
        label = labelContent ?: { Text(label) },
        placeholder = placeholder,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** 破坏性操作的确认框；确认后才运行 [onConfirm]。 */
@Composable
internal fun SettingsConfirmDialog(title: String, message: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val spec = LocalLiquidSpec.current
    // The confirm button calls onDismiss before onConfirm, so the caller's visibility flag is
    // already cleared when the action runs.
    GatherAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GatherTextButton(onClick = { onDismiss(); onConfirm() }) {
                Text(confirm, color = spec.danger)
            }
        },
        dismissButton = { GatherTextButton(onClick = onDismiss, content = FullSettingsCenterSingletons.cancelButtonText) },
        title = { Text(title) },
        text = { Text(message, fontSize = 13.sp) },
    )
}

/** 操作结果提示；为空时不显示。 */
@Composable
internal fun SettingsMessage(message: String?, isError: Boolean = false) {
    // A whitespace-only message counts as empty too, so it draws nothing and takes no space.
    if (message.isNullOrBlank()) return
    val spec = LocalLiquidSpec.current
    Text(
        message,
        color = if (isError) spec.danger else spec.success,
        fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
    )
}
