/*
 * Builds the AI provider section: a searchable list of saved profiles on top and an editor below
 * for the draft held in settings. Every field change goes through edit, which applies a copy
 * change to the current draft and sends the result to onSettingsChanged. The caller therefore
 * holds the draft and recomposes this page with it, and nothing is stored until the save button
 * hands the draft to onSaveProfile. Tapping a row or Add swaps the draft the same way, and the
 * number fields are keyed on the draft's id so their local text resets on a switch. Looking the
 * draft's id up among the profiles tells the editor whether it is saved, which sets the group
 * title and whether delete is offered.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.data.settings.parseCustomHeaders
import com.lanlevio.futureai.domain.ai.AiProviderPresets
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherCircularProgressIndicator
import com.lanlevio.futureai.ui.components.GatherDialog
import com.lanlevio.futureai.ui.components.GatherDropdownMenu
import com.lanlevio.futureai.ui.components.GatherDropdownMenuItem
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.appText

import java.util.UUID

/** 协议的显示名。 */
internal fun protocolLabel(protocol: ProviderProtocol): String = when (protocol) {
    // Used both for the row's second line and in the search filter, so searching by protocol
    // matches the text the rows show.
    ProviderProtocol.OPENAI_COMPATIBLE -> "OpenAI-compatible"
    ProviderProtocol.ANTHROPIC_MESSAGES -> "Anthropic Messages"
    ProviderProtocol.GEMINI_GENERATE_CONTENT -> "Gemini generateContent"
    ProviderProtocol.GEMINI_INTERACTIONS -> "Gemini Interactions"
}

/** 温度预设（null 为服务商默认）。 */
private val temperaturePresets: List<Double?> = listOf(null, 0.2, 0.7, 1.0)

/** 输出上限预设（null 为服务商默认）。 */
private val outputLimitPresets: List<Int?> = listOf(null, 1024, 4096, 8192)

/**
 * AI 服务商分区：配置列表（搜索、新增、启用）和正在编辑的配置 [settings]。
 * 编辑只改 [settings]（经 [onSettingsChanged]）；保存、测试、读取模型、删除与启用都交给调用方。
 */
@Composable
internal fun ProviderSettingsPage(
    settings: AiSettings,
    profiles: List<AiSettings>,
    activeProfileId: String,
    onSettingsChanged: (AiSettings) -> Unit,
    onSaveProfile: (AiSettings) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onActivateProfile: (String) -> Unit,
    onTestConnection: (AiSettings) -> Unit,
    onLoadModels: (AiSettings) -> Unit,
    modelsLoading: Boolean,
    settingsMessage: String?,
    settingsMessageIsError: Boolean,
) {
    val spec = LocalLiquidSpec.current
    // Saveable, so the query survives rotation and recreation. Input is cut to 80 characters.
    var query by rememberSaveable { mutableStateOf("") }
    SettingsGroup(appText("服务商配置", "Provider profiles")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The search box appears only with more than three profiles; with three or fewer, a
            // hint takes its place.
            if (profiles.size > 3) {
                GatherOutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(80) },
                    modifier = Modifier.weight(1f),
                    placeholder = ComposableSingletons.searchPlaceholder,
                    singleLine = true,
                )
            } else {
                Text(
                    if (profiles.isEmpty()) appText("还没有保存的服务商", "No saved providers yet") else appText("点按配置进行编辑", "Tap a profile to edit it"),
                    color = spec.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
            }
            // Add makes a fresh AiSettings with a random UUID as profile id and hands it to
            // onSettingsChanged as the new draft. Nothing is stored until save.
            GatherTextButton(
                onClick = { onSettingsChanged(AiSettings(profileId = UUID.randomUUID().toString())) },
                modifier = Modifier.testTag("provider-add"),
                content = ComposableSingletons.addLabel,
            )
        }
        // A blank query shows every profile. Otherwise a profile matches when its name, provider
        // name, protocol label, model or available-models text contains the query, ignoring case.
        val needle = query.trim()
        profiles
            .filter { profile ->
                needle.isEmpty() || listOf(profile.name, profile.providerName, protocolLabel(profile.providerProtocol), profile.model, profile.availableModels)
                    .any { it.contains(needle, ignoreCase = true) }
            }
            .forEach { profile ->
                ProfileRow(
                    profile = profile,
                    editing = profile.id == settings.id,
                    active = profile.id == activeProfileId,
                    onEdit = { onSettingsChanged(profile) },
                    onActivate = { onActivateProfile(profile.id) },
                )
            }
    }
    // savedProfile is the stored profile with the draft's id, or null for a draft not found in
    // profiles. It decides the group title and whether delete is offered.
    ProfileEditor(
        settings = settings,
        savedProfile = profiles.firstOrNull { it.id == settings.id },
        onSettingsChanged = onSettingsChanged,
        onSaveProfile = onSaveProfile,
        onDeleteProfile = onDeleteProfile,
        onTestConnection = onTestConnection,
        onLoadModels = onLoadModels,
        modelsLoading = modelsLoading,
        settingsMessage = settingsMessage,
        settingsMessageIsError = settingsMessageIsError,
    )
}

@Composable
private fun ProfileRow(profile: AiSettings, editing: Boolean, active: Boolean, onEdit: () -> Unit, onActivate: () -> Unit) {
    val spec = LocalLiquidSpec.current
    // Clip comes before clickable, so the press ripple follows the rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousCornerShape(12.dp))
            .clickable(onClick = onEdit)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Falls back from name to provider name to a fixed label, so the first line is never
            // blank.
            Text(
                profile.name.ifBlank { profile.providerName.ifBlank { appText("未命名配置", "Unnamed profile") } },
                color = if (editing) spec.accentBright else spec.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank model shows as a dash, and a disabled profile gets a suffix, giving for
            // example "<protocol> · <model> · disabled".
            Text(
                "${protocolLabel(profile.providerProtocol)} · ${profile.model.ifBlank { "—" }}" +
                    if (profile.enabled) "" else appText(" · 已停用", " · disabled"),
                color = spec.muted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The last connection test result, up to two lines; the line is left out when it is
            // blank.
            if (profile.lastConnectionTest.isNotBlank()) {
                Text(profile.lastConnectionTest, color = spec.muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The active profile shows a label in place of the Use button, so activating it again is
        // not offered.
        if (active) {
            Text(appText("当前", "Active"), color = spec.cyan, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp))
        } else {
            GatherTextButton(onClick = onActivate) {
                Text(appText("启用", "Use"), fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ProfileEditor(
    settings: AiSettings,
    savedProfile: AiSettings?,
    onSettingsChanged: (AiSettings) -> Unit,
    onSaveProfile: (AiSettings) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onTestConnection: (AiSettings) -> Unit,
    onLoadModels: (AiSettings) -> Unit,
    modelsLoading: Boolean,
    settingsMessage: String?,
    settingsMessageIsError: Boolean,
) {
    val spec = LocalLiquidSpec.current
    // Kept as a MutableState rather than a delegated var because the picker dialog receives the
    // state itself and closes by setting it to false.
    val providerPickerOpen = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Parsed on every recomposition. A parse failure's message is shown under the headers field
    // and disables save.
    val headerError = parseCustomHeaders(settings.customHeaders).exceptionOrNull()?.message
    // Every field change runs through here. For example, edit { copy(name = "x") } sends the
    // current draft with only its name replaced.
    val edit: (AiSettings.() -> AiSettings) -> Unit = { change -> onSettingsChanged(settings.change()) }

    // A saved profile titles the group "Editing:" plus its name, falling back to the provider
    // name. An id not found in profiles gives "New provider".
    SettingsGroup(
        if (savedProfile == null) appText("新服务商", "New provider")
        else appText("编辑：", "Editing: ") + savedProfile.name.ifBlank { savedProfile.providerName },
    ) {
        // The subtitle is the matching preset's label when AiProviderPresets.match finds one, else
        // the provider name, else "Custom".
        SettingsActionRow(
            appText("服务商", "Provider"),
            AiProviderPresets.match(settings)?.label ?: settings.providerName.ifBlank { appText("自定义", "Custom") },
            appText("选择服务商", "Choose provider"),
            { providerPickerOpen.value = true },
        )
        GatherOutlinedTextField(
            value = settings.name,
            onValueChange = { value -> edit { copy(name = value.take(60)) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appText("配置名称", "Profile name")) },
            singleLine = true,
        )
        ProtocolPicker(settings.providerProtocol) { protocol -> edit { copy(providerProtocol = protocol) } }
        // URL and key are trimmed on each change, so leading or trailing spaces never reach the
        // draft. They are capped at 512 and 8192 characters.
        GatherOutlinedTextField(
            value = settings.baseUrl,
            onValueChange = { value -> edit { copy(baseUrl = value.trim().take(512)) } },
            modifier = Modifier.fillMaxWidth().testTag("provider-base-url"),
            label = { Text("Base URL") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        GatherOutlinedTextField(
            value = settings.apiKey,
            onValueChange = { value -> edit { copy(apiKey = value.trim().take(8192)) } },
            modifier = Modifier.fillMaxWidth().testTag("provider-api-key"),
            label = { Text("API Key") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // ModelField gets the same edit function, so a model picked from the list goes through the
        // same draft path as typing.
        ModelField(settings, edit, onLoadModels, modelsLoading)
    }

    SettingsGroup(appText("生成参数", "Generation")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Keyed on the profile id, so the typed text resets when another profile is loaded. A
            // preset changes the value, and DecimalField's effect then updates the text.
            DecimalField(
                label = appText("温度（0–2，留空为默认）", "Temperature (0–2, blank = default)"),
                value = settings.temperature,
                key = settings.id,
                onValue = { value -> edit { copy(temperature = value) } },
                modifier = Modifier.weight(1f),
            )
            // A preset writes the temperature straight to the draft without the field's 0–2 check.
            PresetMenu(
                label = ComposableSingletons.temperaturePresetsLabel,
                presets = temperaturePresets,
                text = { it?.toString() },
                onPick = { value -> edit { copy(temperature = value) } },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Accepts 1 to 1,000,000, or blank for the provider default. A 0 or a larger number
            // stays in the box without reaching the draft.
            SettingsNumberField(
                label = "",
                value = settings.maxOutputTokens?.toLong(),
                onValue = { value -> edit { copy(maxOutputTokens = value?.toInt()) } },
                range = 1L..1_000_000L,
                allowBlank = true,
                key = settings.id,
                placeholder = ComposableSingletons.defaultLabel,
                labelContent = ComposableSingletons.maxOutputTokensLabel,
                modifier = Modifier.weight(1f),
            )
            PresetMenu(
                label = ComposableSingletons.outputLimitPresetsLabel,
                presets = outputLimitPresets,
                text = { it?.toString() },
                onPick = { value -> edit { copy(maxOutputTokens = value) } },
            )
        }
        GatherOutlinedTextField(
            value = settings.systemInstruction,
            onValueChange = { value -> edit { copy(systemInstruction = value.take(8000)) } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
            label = { Text(appText("系统指令", "System instruction")) },
            placeholder = ComposableSingletons.instructionPlaceholder,
            minLines = 2,
            maxLines = 6,
        )
        // The clear button appears only while there is instruction text to clear.
        if (settings.systemInstruction.isNotEmpty()) {
            GatherTextButton(onClick = { edit { copy(systemInstruction = "") } }, content = ComposableSingletons.clearLabel)
        }
        // allowBlank is off, so clearing the box sends nothing and the draft keeps its last value;
        // the let only unwraps the nullable type. The range runs from -20 to 20, so a leading
        // minus can be typed.
        SettingsNumberField(
            label = "",
            value = settings.routingPreference.toLong(),
            onValue = { value -> value?.let { v -> edit { copy(routingPreference = v.toInt()) } } },
            range = -20L..20L,
            key = settings.id,
            labelContent = ComposableSingletons.routingPreferenceLabel,
        )
        // Switching this off keeps the profile in the list, where its row is marked disabled.
        SettingsSwitchRow(
            appText("参与手动与自动选模", "Available for manual and automatic routing"),
            settings.enabled,
            { on -> edit { copy(enabled = on) } },
        )
    }

    SettingsGroup(appText("连接", "Connection")) {
        // Capped at 4096 characters. Each change is checked again by the parse at the top of the
        // editor.
        GatherOutlinedTextField(
            value = settings.customHeaders,
            onValueChange = { value -> edit { copy(customHeaders = value.take(4096)) } },
            modifier = Modifier.fillMaxWidth().testTag("provider-headers"),
            label = { Text(appText("自定义请求头（每行 Name: value）", "Custom headers (one Name: value per line)")) },
            placeholder = ComposableSingletons.headersPlaceholder,
            minLines = 2,
            maxLines = 6,
        )
        if (headerError != null) {
            Text(headerError, color = spec.danger, fontSize = 11.sp, modifier = Modifier.testTag("provider-headers-error"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Connect timeout accepts 1–600 seconds and the next field 1–3600 seconds. As with
            // routing, a blank or out-of-range entry stays only in the box.
            SettingsNumberField(
                label = "",
                value = settings.connectTimeoutSeconds.toLong(),
                onValue = { value -> value?.let { v -> edit { copy(connectTimeoutSeconds = v.toInt()) } } },
                range = 1L..600L,
                key = settings.id,
                placeholder = ComposableSingletons.connectTimeoutPlaceholder,
                labelContent = ComposableSingletons.connectTimeoutLabel,
                modifier = Modifier.weight(1f),
            )
            SettingsNumberField(
                label = "",
                value = settings.readTimeoutSeconds.toLong(),
                onValue = { value -> value?.let { v -> edit { copy(readTimeoutSeconds = v.toInt()) } } },
                range = 1L..3600L,
                key = settings.id,
                placeholder = ComposableSingletons.idleTimeoutPlaceholder,
                labelContent = ComposableSingletons.idleTimeoutLabel,
                modifier = Modifier.weight(1f),
            )
        }
    }

    SettingsGroup(appText("价格（USD / 百万 Token，用于费用估算）", "Prices (USD per million tokens, for cost estimates)")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Prices are kept as text in the draft, trimmed and cut to 16 characters on each
            // change.
            GatherOutlinedTextField(
                value = settings.inputUsdPerMillion,
                onValueChange = { value -> edit { copy(inputUsdPerMillion = value.trim().take(16)) } },
                modifier = Modifier.weight(1f),
                label = ComposableSingletons.inputLabel,
                placeholder = ComposableSingletons.inputPlaceholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            GatherOutlinedTextField(
                value = settings.outputUsdPerMillion,
                onValueChange = { value -> edit { copy(outputUsdPerMillion = value.trim().take(16)) } },
                modifier = Modifier.weight(1f),
                label = ComposableSingletons.outputLabel,
                placeholder = ComposableSingletons.outputPlaceholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
    }

    SettingsMessage(settingsMessage, settingsMessageIsError)
    // Save sends the whole draft and is disabled while the custom headers fail to parse.
    GatherButton(
        onClick = { onSaveProfile(settings) },
        modifier = Modifier.fillMaxWidth().testTag("provider-save"),
        enabled = headerError == null,
        content = ComposableSingletons.saveProfileLabel,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        GatherTextButton(onClick = { onTestConnection(settings) }, content = ComposableSingletons.testConnectionLabel)
        // Delete is offered only for a profile found in profiles, since a new draft has nothing
        // stored to delete.
        if (savedProfile != null) {
            GatherTextButton(onClick = { confirmDelete = true }, content = ComposableSingletons.deleteProviderLabel)
        }
    }

    if (providerPickerOpen.value) {
        ProviderPresetPicker(settings, savedProfile, onSettingsChanged, providerPickerOpen)
    }
    // savedProfile is checked again, so the dialog goes away if the profile leaves the list while
    // it is open. Confirm closes the dialog, then deletes by id.
    if (confirmDelete && savedProfile != null) {
        SettingsConfirmDialog(
            title = appText("删除服务商？", "Delete provider?"),
            message = appText("配置与其 API Key 会从本机删除。", "The profile and its API key will be removed from this device."),
            confirm = appText("删除", "Delete"),
            onConfirm = { onDeleteProfile(savedProfile.id) },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** 模型名，加上读取模型目录的按钮和已读到的模型列表。 */
@Composable
private fun ModelField(
    settings: AiSettings,
    edit: (AiSettings.() -> AiSettings) -> Unit,
    onLoadModels: (AiSettings) -> Unit,
    modelsLoading: Boolean,
) {
    val spec = LocalLiquidSpec.current
    var open by remember { mutableStateOf(false) }
    val models = settings.modelIds()
    Row(verticalAlignment = Alignment.CenterVertically) {
        GatherOutlinedTextField(
            value = settings.model,
            onValueChange = { value -> edit { copy(model = value.trim().take(256)) } },
            modifier = Modifier.weight(1f).testTag("provider-model"),
            label = { Text(appText("模型", "Model")) },
            singleLine = true,
        )
        Column {
            // While the caller reports loading, the fetch button is replaced by a spinner, so it
            // cannot be pressed again meanwhile.
            if (modelsLoading) {
                GatherCircularProgressIndicator(Modifier.padding(horizontal = 14.dp).size(20.dp), strokeWidth = 2.dp)
            } else {
                GatherTextButton(onClick = { onLoadModels(settings) }) {
                    Text(appText("读取模型", "Fetch models"), fontSize = 11.sp)
                }
            }
            // With one id or none there is nothing to choose, so the pick button stays hidden.
            if (models.size > 1) {
                GatherTextButton(onClick = { open = true }) {
                    Text(appText("选择 ▾", "Pick ▾"), fontSize = 11.sp)
                }
            }
            GatherDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                models.forEach { id ->
                    GatherDropdownMenuItem(
                        text = { Text(id, color = if (id == settings.model) spec.accentBright else spec.text, fontSize = 13.sp) },
                        onClick = {
                            open = false
                            // The chosen model leaves the list of other models and the old one joins it.
                            edit { copy(model = id, availableModels = models.filter { it != id }.joinToString("\n")) }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun ProtocolPicker(selected: ProviderProtocol, onPick: (ProviderProtocol) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        SettingsActionRow(appText("接口协议", "Protocol"), protocolLabel(selected), appText("更改", "Change"), { open = true })
        GatherDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Lists ProviderProtocol entries in declaration order. Picking one changes only the
            // protocol and leaves URL and model as they are.
            ProviderProtocol.entries.forEach { protocol ->
                GatherDropdownMenuItem(
                    text = { Text(protocolLabel(protocol)) },
                    onClick = {
                        open = false
                        onPick(protocol)
                    },
                )
            }
        }
    }
}

/** 温度输入框；文本在本地保存，留空交出 null，读成 0–2 的数时才交出；预设改动值时文本随之更新。 */
@Composable
private fun DecimalField(label: String, value: Double?, key: Any?, onValue: (Double?) -> Unit, modifier: Modifier) {
    var text by remember(key) { mutableStateOf(value?.toString().orEmpty()) }
    // Same text-keeping as SettingsNumberField: typing "0.50" passes 0.5 up, and the text stays
    // "0.50" because it still parses to 0.5.
    LaunchedEffect(value) {
        if (text.toDoubleOrNull() != value && !(text.isBlank() && value == null)) text = value?.toString().orEmpty()
    }
    GatherOutlinedTextField(
        value = text,
        onValueChange = { raw ->
            val cleaned = raw.filter { it.isDigit() || it == '.' }.take(8)
            text = cleaned
            val parsed = cleaned.toDoubleOrNull()
            when {
                // Blank clears to null here without any flag, unlike SettingsNumberField. A value
                // such as 2.5 stays in the box while the draft keeps its old value.
                cleaned.isBlank() -> onValue(null)
                parsed != null && parsed in 0.0..2.0 -> onValue(parsed)
            }
        },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/** 预设菜单：按钮打开下拉，null 显示为“默认”。 */
@Composable
private fun <T> PresetMenu(
    label: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    presets: List<T?>,
    text: (T?) -> String?,
    onPick: (T?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Column {
        GatherTextButton(onClick = { open = true }, content = label)
        GatherDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            presets.forEach { preset ->
                GatherDropdownMenuItem(
                    text = text(preset)?.let { value -> { Text(value) } } ?: ComposableSingletons.defaultLabel,
                    onClick = {
                        open = false
                        onPick(preset)
                    },
                )
            }
        }
    }
}

/** 服务商预设列表对话框；点选一项即改动编辑中的配置并关闭。 */
@Composable
private fun ProviderPresetPicker(
    settings: AiSettings,
    savedProfile: AiSettings?,
    onSettingsChanged: (AiSettings) -> Unit,
    providerPickerOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    val spec = LocalLiquidSpec.current
    val presets = AiProviderPresets.all
    GatherDialog(onDismissRequest = { providerPickerOpen.value = false }) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Sets LocalContentColor to spec.text for the title only.
            androidx.compose.runtime.CompositionLocalProvider(
                androidx.compose.material3.LocalContentColor provides spec.text,
            ) {
                ComposableSingletons.chooseProviderTitle()
            }
            // Capped at 420.dp, so a long preset list scrolls inside the dialog instead of growing
            // it.
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The key lambda takes each preset's id, so ids must be unique within
                // AiProviderPresets.all.
                items(
                    count = presets.size,
                    key = AiProviderPresetItemKey({ it.id }, presets),
                    contentType = AiProviderPresetItemType(AiProviderPresetDefaultType, presets),
                    itemContent = aiProviderPresetItemContent(presets, settings, spec, savedProfile, onSettingsChanged, providerPickerOpen),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Cancel only closes the dialog and leaves the draft unchanged.
                GatherTextButton(onClick = { providerPickerOpen.value = false }, content = ComposableSingletons.cancelLabel)
            }
        }
    }
}
