/*
 * Builds the chat model picker sheet and the ring-shaped controls it uses. The configured choices
 * pass through filterChatModels and a sort, then appear as a selectable list. The selected choice,
 * or every non-automatic choice when the automatic entry is selected, is looked up in
 * ModelInferenceCapabilityRegistry. The merged reasoning levels and service tiers feed
 * ModelInferenceControl, which draws a CircularOptionControl ring for depth, speed and context
 * budget and reports changes through the caller's callbacks. Query, provider filter, capability
 * filter and scope are saveable local state. circleFraction and drawCircularArc share one
 * convention: a ring starts at the top and runs clockwise from 0 to 1.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.domain.ai.InferenceTier
import com.lanlevio.futureai.domain.ai.ModelInferenceCapabilityRegistry
import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.ai.ReasoningLevel
import com.lanlevio.futureai.ui.components.GatherDropdownMenu
import com.lanlevio.futureai.ui.components.GatherDropdownMenuItem
import com.lanlevio.futureai.ui.components.GatherIconButton
import com.lanlevio.futureai.ui.components.GatherMorphingSheet
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Runs the checks in order and drops a choice at the first one that fails; a choice that passes
 * every enabled filter is kept only if the trimmed query is empty or appears, ignoring case, in
 * its modelId, providerName or displayName. For example, the query "  GPT " becomes "GPT" and
 * matches a modelId of "gpt-4o". The filter keeps the input order; sorting is left to the caller.
 */
internal fun filterChatModels(
    choices: List<ChatModelChoice>,
    query: String,
    provider: String? = null,
    imagesOnly: Boolean = false,
    longContextOnly: Boolean = false,
    forNextMessage: Boolean = false
): List<ChatModelChoice> {
    // Trimming makes a query of only spaces count as empty, so it matches every choice that the
    // other filters keep.
    val normalized = query.trim()
    return choices.filter { choice ->
        if (forNextMessage && choice.isAutomatic) return@filter false
        if (provider != null && choice.providerName != provider) return@filter false
        if (imagesOnly && !choice.supportsImages) return@filter false
        // A missing window counts as 0. A choice survives when its window is at least 128,000 or
        // its tasks include LONG_CONTEXT. For example, a 32,000-token model with no LONG_CONTEXT
        // task is dropped, and a model with a null window but that task is kept.
        if (longContextOnly && (choice.contextWindowTokens ?: 0) < 128_000 &&
            ModelTask.LONG_CONTEXT !in choice.tasks
        ) return@filter false
        normalized.isEmpty() || listOf(choice.modelId, choice.providerName, choice.displayName).any { field ->
            field.contains(normalized, ignoreCase = true)
        }
    }
}

/**
 * Shows the picker inside a GatherMorphingSheet. The scope toggle decides whether the highlighted
 * id is nextMessageId or selectedId. Choosing a row passes onChoose(id, forNext) through the
 * sheet's close. The inference panel below the list follows the current selection. Every exit
 * button (close icon, row, clear one-time choice, manage providers) hands its action to close
 * instead of calling it directly.
 */
@Composable
internal fun ChatModelPicker(
    choices: List<ChatModelChoice>,
    selectedId: String?,
    nextMessageId: String?,
    selectionEnabled: Boolean,
    reasoningEffort: String,
    serviceTier: String,
    onInferenceOptionsChanged: (String, String) -> Boolean,
    contextBudgetPercent: Int,
    onContextBudgetChanged: (Int) -> Boolean,
    contextDetails: ContextUsageDetails?,
    onChoose: (String, Boolean) -> Unit,
    onClearNext: () -> Unit,
    onSettings: () -> Unit,
    onDismiss: () -> Unit,
    anchorBounds: Rect? = null
) {
    val liquid = LocalLiquidSpec.current
    val title = appText("选择对话模型", "Choose a chat model")
    val closeLabel = appText("关闭模型选择", "Close model picker")
    val searchLabel = appText("搜索已配置模型", "Search configured models")
    val chooseModelPrefix = appText("选择模型：", "Choose model: ")
    val providerFilterLabel = appText("筛选服务配置：", "Filter providers: ")
    val allLabel = appText("全部", "All")
    val imagesLabel = appText("图片", "Images")
    val contextLabel = appText("上下文", "context")
    val codingLabel = appText("编程", "Coding")
    val reasoningLabel = appText("推理", "Reasoning")
    val keyboardController = LocalSoftwareKeyboardController.current
    // Filters are hidden while the soft keyboard is open.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // rememberSaveable keeps the search text and both filters across recreation of the
    // composition, such as a configuration change.
    var query by rememberSaveable { mutableStateOf("") }
    var provider by rememberSaveable { mutableStateOf<String?>(null) }
    var capability by rememberSaveable { mutableStateOf("all") }
    // The key is nextMessageId, so the saved scope resets whenever that id changes. It starts on
    // "next" while a one-time choice exists and on "chat" otherwise.
    var forNext by rememberSaveable(nextMessageId) { mutableStateOf(nextMessageId != null) }
    val providers = remember(choices) {
        // The provider menu lists each real provider once, in alphabetical order, and leaves out
        // the automatic entry. It is recomputed only when the choices list changes.
        choices.filter { !it.isAutomatic }.map { it.providerName }.distinct().sorted()
    }
    // The first option's blank value stands for "all providers"; the provider filter's callback
    // turns it back into null.
    val providerOptions = buildList {
        add(appText("所有服务商", "All providers") to "")
        providers.forEach { add(it to it) }
    }
    // These values are compared to "image" and "long" when the filter flags are built for
    // filterChatModels.
    val capabilityOptions = listOf(
        appText("全部能力", "All capabilities") to "all",
        appText("图片输入", "Image input") to "image",
        appText("长上下文", "Long context") to "long"
    )
    val scopeOptions = listOf(
        appText("本次对话", "This chat") to "chat",
        appText("仅下一条", "Next message") to "next"
    )
    // The scope decides which id counts as selected, both for the row highlight and for the
    // inference panel.
    val selected = if (forNext) nextMessageId else selectedId
    // Null when the selected id is the automatic entry, is absent from the choices, or when
    // nothing is selected in the current scope.
    val selectedChoice = choices.firstOrNull { it.id == selected && !it.isAutomatic }
    // The automatic entry stands for every configured model.
    val automaticSelected = !forNext && selectedId == AUTOMATIC_MODEL_ID
    // The choices whose capabilities drive the inference panel: every real model when automatic is
    // selected in chat scope, only the selected model otherwise, and none when nothing concrete is
    // selected, which hides the panel.
    val inferenceChoices = if (automaticSelected) {
        choices.filter { !it.isAutomatic }
    } else {
        if (selectedChoice != null) listOf(selectedChoice) else emptyList()
    }
    // One capability record per inference choice, looked up by protocol, provider and model id.
    val capabilities = inferenceChoices.map { choice ->
        ModelInferenceCapabilityRegistry.forModel(choice.providerProtocol, choice.providerName, choice.modelId)
    }
    val knownLevelOrder = listOf("none", "low", "medium", "high", "xhigh", "max")
    // Levels from all capabilities are merged, keeping the first of each apiValue. They are
    // ordered none to max, and unknown values go last. sortedBy is stable, so unknown levels keep
    // their merged order.
    val levels = capabilities.flatMap { it.reasoningLevels }.distinctBy { it.apiValue }
        .sortedBy { level -> knownLevelOrder.indexOf(level.apiValue).takeIf { it >= 0 } ?: Int.MAX_VALUE }
    // Tiers are merged and ordered the same way as levels: default, fast, priority, ultrafast,
    // with unknown tiers last in their merged order.
    val tiers = capabilities.flatMap { it.serviceTiers }.distinctBy { it.apiValue }
        .sortedBy { tier ->
            listOf("default", "fast", "priority", "ultrafast").indexOf(tier.apiValue).takeIf { it >= 0 }
                ?: Int.MAX_VALUE
        }
    // Fallback chain for the window shown under the context ring. It uses the selected model's
    // window first. Failing that, it takes the largest window among the inference choices (null
    // counts as 0) if that is positive, then the window from contextDetails, then 0. For example,
    // automatic mode with windows of 128,000 and null shows 128,000.
    val contextWindowTokens = selectedChoice?.contextWindowTokens
        ?: inferenceChoices.maxOfOrNull { it.contextWindowTokens ?: 0 }?.takeIf { it > 0 }
        ?: contextDetails?.contextWindowTokens
        ?: 0
    // Recent context use belongs to one model, so it is only shown when a concrete model is
    // selected and the details report that same modelId.
    val detailsMatchSelection = !automaticSelected && selectedChoice != null &&
        contextDetails?.modelId == selectedChoice.modelId
    // The selected row sorts first, then the automatic entry, then rows by provider and by
    // modelId. selected is a key, so switching scope re-sorts the list.
    val models = remember(choices, query, provider, capability, forNext, selected) {
        filterChatModels(
            choices,
            query,
            provider,
            capability == "image",
            capability == "long",
            forNext
        ).sortedWith(
            compareByDescending<ChatModelChoice> { it.id == selected }
                .thenByDescending { it.isAutomatic }
                .thenBy { it.providerName }
                .thenBy { it.modelId }
        )
    }
    GatherMorphingSheet(anchorBounds, onDismiss) { close ->
        Column(
            Modifier.fillMaxSize().semantics { paneTitle = title }
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    appText("选择模型", "Choose a model"),
                    Modifier.weight(1f),
                    color = liquid.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Switching scope changes forNext, which changes the selected id, the list filter
                // for the automatic entry, and the model the inference panel describes.
                ModelPickerFilterButton(
                    scopeOptions,
                    if (forNext) "next" else "chat",
                    appText("模型应用范围", "Model scope"),
                    { forNext = it == "next" },
                    Modifier.widthIn(88.dp, 112.dp)
                )
                GatherIconButton(
                    { close {} },
                    Modifier.semantics { contentDescription = closeLabel }
                ) {
                    FutureGlyph("close", Modifier, LocalLiquidSpec.current.text, 18.dp)
                }
            }
            GatherOutlinedTextField(
                value = query,
                onValueChange = { query = it.take(200) },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = searchLabel },
                placeholder = { Text(appText("搜索已配置模型", "Search configured models")) },
                leadingIcon = { FutureGlyph("search", Modifier, LocalLiquidSpec.current.muted, 16.dp) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                singleLine = true
            )
            if (!imeVisible) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ModelPickerFilterButton(
                        providerOptions,
                        provider ?: "",
                        providerFilterLabel,
                        { provider = it.takeUnless(String::isBlank) },
                        Modifier.weight(1.12f)
                    )
                    ModelPickerFilterButton(
                        capabilityOptions,
                        capability,
                        appText("筛选模型能力", "Filter model capabilities"),
                        { capability = it },
                        Modifier.weight(1f)
                    )
                }
            }
            // While selection is disabled, this notice appears and every model row below is built
            // with enabled = false.
            if (!selectionEnabled) {
                Text(
                    appText("正在生成，完成或停止后可切换模型", "Finish or stop the response before switching models."),
                    color = liquid.muted,
                    fontSize = 12.sp
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    appText("可选模型", "Available models"),
                    color = liquid.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.weight(1f))
                Text(
                    appText("${models.size} 个结果", "${models.size} results"),
                    color = liquid.muted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            }
            if (models.isEmpty()) {
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An empty list means either that nothing is configured or that the current
                    // filters exclude every choice; only the second case offers a reset.
                    Text(
                        if (choices.isEmpty()) {
                            appText("尚未添加 AI 服务配置", "No AI providers configured")
                        } else {
                            appText("没有匹配模型，试试清除筛选", "No matching models. Try clearing filters.")
                        },
                        color = liquid.muted,
                        fontSize = 14.sp
                    )
                    if (choices.isNotEmpty()) {
                        // Resets the query and both filters but keeps the scope, so in "next"
                        // scope the automatic entry stays hidden.
                        GatherTextButton({
                            query = ""
                            provider = null
                            capability = "all"
                        }) {
                            Text(appText("清除筛选", "Clear filters"), color = liquid.text, fontSize = 13.sp)
                        }
                    }
                }
            } else {
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth().testTag("chat-model-list"),
                    contentPadding = PaddingValues(horizontal = 5.dp, vertical = 5.dp)
                ) {
                    // Rows are keyed by choice id; LazyColumn needs each key to be unique within
                    // the list.
                    itemsIndexed(models, key = { _, model -> model.id }) { _, model ->
                        val isSelected = model.id == selected
                        val modelName = readableModelName(model.modelId)
                        // The tags are the provider, plus the image label and the context label.
                        // The context label depends only on the LONG_CONTEXT task, while the
                        // long-context filter also accepts a window of at least 128,000 tokens.
                        val tags = buildList {
                            add(model.providerName)
                            if (model.supportsImages) add(imagesLabel)
                            if (ModelTask.LONG_CONTEXT in model.tasks) add(contextLabel)
                        }
                        GatherTextButton(
                            { close { onChoose(model.id, forNext) } },
                            Modifier.fillMaxWidth().semantics { contentDescription = chooseModelPrefix + modelName },
                            enabled = selectionEnabled
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    modelName,
                                    color = if (isSelected) liquid.accentBright else liquid.text,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                Text(
                                    tags.joinToString(" · "),
                                    color = liquid.muted,
                                    fontSize = 11.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                            if (isSelected) {
                                FutureGlyph("check", Modifier, liquid.accentBright, 16.dp)
                            }
                        }
                    }
                }
            }
            if (inferenceChoices.isNotEmpty()) {
                ModelInferenceControl(
                    providerName = selectedChoice?.providerName ?: appText("自动选模", "Automatic"),
                    levels = levels,
                    tiers = tiers,
                    reasoningEffort = reasoningEffort,
                    serviceTier = serviceTier,
                    onChange = onInferenceOptionsChanged,
                    contextBudgetPercent = contextBudgetPercent,
                    contextWindowTokens = contextWindowTokens,
                    recentContextUse = contextDetails?.recentContextUse?.takeIf { detailsMatchSelection },
                    onContextBudgetChanged = onContextBudgetChanged,
                    automatic = automaticSelected
                )
            }
            Text(
                appText("能力与上下文信息来自已保存配置", "Capabilities and context sizes come from saved settings."),
                color = liquid.muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The "clear one-time choice" button appears only while a next-message model is
                // set, and follows the same selection lock as the rows.
                if (nextMessageId != null) {
                    GatherTextButton({ close(onClearNext) }, enabled = selectionEnabled) {
                        Text(appText("取消单条指定", "Clear one-time choice"), color = liquid.text, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.weight(1f))
                GatherTextButton({ close(onSettings) }) {
                    Text(appText("管理 AI 服务", "Manage providers"), color = liquid.text, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Gives fixed labels for the known reasoning levels and falls back to the level's own title for
 * any other apiValue.
 */
@Composable
private fun depthLabel(level: ReasoningLevel): String = when (level.apiValue) {
    "none" -> appText("关", "Off")
    "low" -> appText("轻度", "Light")
    "medium" -> appText("中", "Medium")
    "high" -> appText("高", "High")
    "xhigh" -> appText("极高", "Ultra")
    "max" -> "Max"
    else -> level.title
}

/**
 * Gives fixed labels for the known tiers and falls back to the tier's own title for any other
 * apiValue.
 */
@Composable
private fun speedLabel(tier: InferenceTier): String = when (tier.apiValue) {
    "default" -> appText("标准", "Standard")
    "fast" -> appText("极速", "Fast")
    "ultrafast" -> appText("超极速", "Ultra")
    "priority" -> appText("优先", "Priority")
    else -> tier.title
}

/**
 * Splits the id on runs of hyphens, underscores, slashes or whitespace and drops blank pieces. A
 * piece that matches a brand key, ignoring case, gets the brand's spelling; any other piece has
 * its first character capitalized if it is lowercase. For example, "deepseek-chat" becomes
 * "DeepSeek Chat", "gpt-4o" becomes "GPT 4o", and "qwen2.5_max" becomes "Qwen2.5 Max" because only
 * whole pieces are matched. An id like "---" leaves nothing after splitting, so the original id is
 * returned.
 */
private fun readableModelName(modelId: String): String {
    val brands = mapOf(
        "gpt" to "GPT", "glm" to "GLM", "qwen" to "Qwen", "deepseek" to "DeepSeek",
        "claude" to "Claude", "gemini" to "Gemini", "kimi" to "Kimi", "llama" to "Llama",
        "minimax" to "MiniMax", "ernie" to "ERNIE", "doubao" to "Doubao", "yi" to "Yi"
    )
    return modelId.trim().split(Regex("[-_/\\s]+")).filter(String::isNotBlank)
        .joinToString(" ") { token ->
            brands[token.lowercase()] ?: token.replaceFirstChar { char ->
                if (char.isLowerCase()) char.titlecase() else char.toString()
            }
        }.ifBlank { modelId }
}

/**
 * A compact button showing the label of the option whose value equals selectedValue. Tapping it
 * opens a dropdown of every option, with a check mark on the current one. Picking an option closes
 * the menu and reports that option's value; the caller owns the selection.
 */
@Composable
private fun ModelPickerFilterButton(
    options: List<Pair<String, String>>,
    selectedValue: String,
    description: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val liquid = LocalLiquidSpec.current
    // When no option has this value, the button shows an empty label.
    val selectedLabel = options.firstOrNull { it.second == selectedValue }?.first.orEmpty()
    val accessibilityLabel = "$description · $selectedLabel"
    // Whether the menu is open is kept only in plain remembered state, so it starts closed after
    // the state is recreated.
    var expanded by remember { mutableStateOf(false) }
    val shape = ContinuousCornerShape(13.dp)
    Box(
        modifier.clip(shape)
            .background(liquid.surfaceTint.copy(alpha = if (liquid.isLight) 0.34f else 0.24f), shape)
            .border(0.5.dp, liquid.surfaceEdge.copy(alpha = 0.22f), shape)
    ) {
        GatherTextButton(
            { expanded = true },
            Modifier.fillMaxWidth().semantics { contentDescription = accessibilityLabel },
            shape = shape,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(
                selectedLabel,
                Modifier.weight(1f),
                color = liquid.text,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(5.dp))
            FutureGlyph("chevron_down", Modifier, liquid.muted, 13.dp, null)
        }
        GatherDropdownMenu(expanded, { expanded = false }, Modifier.widthIn(min = 172.dp)) {
            options.forEach { (label, value) ->
                GatherDropdownMenuItem(
                    {
                        Text(
                            label,
                            color = liquid.text,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    },
                    {
                        // The menu is closed before the callback runs, so the callback can change
                        // the options or the selected value.
                        expanded = false
                        onSelected(value)
                    },
                    trailingIcon = {
                        if (value == selectedValue) {
                            FutureGlyph("check", Modifier, liquid.accentBright, 16.dp)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Shows up to three rings: reasoning depth and speed, each only when the capabilities offer at
 * least one value, and a context budget ring that is always shown. The current effort and tier
 * strings are resolved to indexes in the offered lists. Each ring's 0..1 position maps back to a
 * concrete value, which is reported through onChange or onContextBudgetChanged; the Boolean
 * results are ignored here.
 */
@Composable
private fun ModelInferenceControl(
    providerName: String,
    levels: List<ReasoningLevel>,
    tiers: List<InferenceTier>,
    reasoningEffort: String,
    serviceTier: String,
    onChange: (String, String) -> Boolean,
    contextBudgetPercent: Int,
    contextWindowTokens: Int,
    recentContextUse: Float?,
    onContextBudgetChanged: (Int) -> Boolean,
    automatic: Boolean
) {
    val liquid = LocalLiquidSpec.current
    val shape = ContinuousCornerShape(20.dp)
    // Nearest supported level when the requested one is not offered.
    val fallbackEffort = when (reasoningEffort) {
        "medium" -> "high"
        "max", "high" -> "xhigh"
        "xhigh" -> if (providerName.contains("DeepSeek", ignoreCase = true)) "high" else "max"
        else -> null
    }
    // Uses the exact effort first, then the fallback, then the last (deepest) offered level. For
    // example, with levels [low, high] and effort "medium", the fallback "high" gives index 1.
    // With no levels the index is 0 and level is null.
    val levelIndex = levels.indexOfFirst { it.apiValue == reasoningEffort }
        .takeIf { it >= 0 } ?: levels.indexOfFirst { it.apiValue == fallbackEffort }
        .takeIf { it >= 0 } ?: levels.lastIndex.coerceAtLeast(0)
    val level = levels.getOrNull(levelIndex)
    // Uses the exact tier first, then "default", then the first offered tier; with no tiers, tier
    // is null.
    val tierIndex = tiers.indexOfFirst { it.apiValue == serviceTier }
        .takeIf { it >= 0 } ?: tiers.indexOfFirst { it.apiValue == "default" }
        .takeIf { it >= 0 } ?: 0
    val tier = tiers.getOrNull(tierIndex)
    val xhighSelected = level?.apiValue == "xhigh"
    val maxSelected = level?.apiValue == "max"
    // Priority counts as a fast tier here, both for the ring color and for the pricing note below.
    val fastSelected = tier?.apiValue in setOf("fast", "ultrafast", "priority")
    val depthAccent = when {
        xhighSelected -> Color(0xFF4D9BFF)
        maxSelected -> Color(0xFFCAB4EF)
        else -> liquid.accentBright
    }
    val speedAccent = if (fastSelected) {
        Color(0xFF69C6D8)
    } else liquid.accentBright
    // Integer division truncates, so 128,000 becomes "128K" and 1,048,576 becomes "1M". Positive
    // values under 1,000 are shown as raw tokens, and 0 gets the unknown-size text.
    val windowLabel = when {
        contextWindowTokens >= 1_000_000 -> "${contextWindowTokens / 1_000_000}M 窗口"
        contextWindowTokens >= 1_000 -> "${contextWindowTokens / 1_000}K 窗口"
        contextWindowTokens > 0 -> "$contextWindowTokens tokens"
        else -> "估算容量未知"
    }
    Column(
        Modifier.fillMaxWidth().clip(shape)
            .background(liquid.surfaceTint.copy(alpha = if (liquid.isLight) 0.88f else 0.68f), shape)
            .border(
                0.75.dp,
                if (!xhighSelected && !maxSelected) liquid.surfaceEdge.copy(alpha = 0.62f) else Color(0x668E68B5),
                shape
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                appText("上下文预算", "Context budget"),
                Modifier.weight(1f),
                color = liquid.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                providerName,
                color = liquid.muted,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Depth and speed step through the offered levels and tiers; each change keeps the
            // other option as it is.
            if (levels.isNotEmpty()) {
                // The position is index divided by last index, and the divisor is at least 1.
                // Three levels at index 1 give 0.5, and a single level gives 0 with the ring
                // disabled. A drag position maps back by rounding; for example, 0.6 across four
                // levels is 1.8, which rounds to index 2. Only the effort changes and the tier is
                // passed through unchanged.
                CircularOptionControl(
                    modifier = Modifier.weight(1f),
                    title = appText("推理深度", "Reasoning"),
                    value = level?.let { depthLabel(it) }.orEmpty(),
                    fraction = levelIndex.toFloat() / levels.lastIndex.coerceAtLeast(1),
                    hint = "",
                    tint = depthAccent,
                    enabled = levels.size > 1,
                    onFractionChange = { value ->
                        val picked = levels[(value.coerceIn(0f, 1f) * levels.lastIndex).roundToInt()]
                        onChange(picked.apiValue, serviceTier)
                    }
                )
            }
            if (tiers.isNotEmpty()) {
                // Same mapping as the depth ring over the tier list. Only the tier changes and the
                // current effort is passed through.
                CircularOptionControl(
                    modifier = Modifier.weight(1f),
                    title = appText("速度", "Speed"),
                    value = tier?.let { speedLabel(it) }.orEmpty(),
                    fraction = tierIndex.toFloat() / tiers.lastIndex.coerceAtLeast(1),
                    hint = "",
                    tint = speedAccent,
                    enabled = tiers.size > 1,
                    onFractionChange = { value ->
                        val picked = tiers[(value.coerceIn(0f, 1f) * tiers.lastIndex).roundToInt()]
                        onChange(reasoningEffort, picked.apiValue)
                    }
                )
            }
            // The budget is clamped to 50..100% and drawn over the whole ring, so 75% sits at 0.5.
            // A drag snaps to steps of 5: position 0.47 gives 4.7, rounded to 5, times 5 plus 50,
            // which is 75%. The ends give 50% and 100%.
            CircularOptionControl(
                modifier = Modifier.weight(1f),
                title = appText("上下文", "Context"),
                value = "$contextBudgetPercent%",
                fraction = (contextBudgetPercent.coerceIn(50, 100) - 50) / 50f,
                hint = recentContextUse?.let { use ->
                    appText(
                        "上次 ${"%.0f".format(use.coerceIn(0f, 1f) * 100f)}% · $windowLabel",
                        "Last ${"%.0f".format(use.coerceIn(0f, 1f) * 100f)}% · $windowLabel"
                    )
                } ?: windowLabel,
                tint = liquid.accentBright,
                enabled = true,
                secondaryFraction = recentContextUse,
                onFractionChange = { value ->
                    onContextBudgetChanged(
                        ((value.coerceIn(0f, 1f) * 50f / 5f).roundToInt() * 5 + 50).coerceIn(50, 100)
                    )
                }
            )
        }
        Text(
            if (automatic) {
                appText("拖动圆环调整本机上下文预算。", "Drag the ring to adjust the local context budget.")
            } else {
                appText("拖动圆环调整本机上下文预算。", "Drag the ring to adjust the local context budget.")
            },
            color = liquid.muted,
            fontSize = 9.sp,
            lineHeight = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The pricing note appears only for fast, ultrafast or priority tiers.
        if (fastSelected) {
            Text(
                appText("极速档是否可用及其计费由服务商决定。", "Fast tier availability and pricing depend on the provider."),
                color = liquid.muted,
                fontSize = 9.sp,
                lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * A 72 dp touch target around a 60 dp ring, with the value in the center and the title and
 * optional hint underneath. A tap reports the ring position under the finger when it is lifted. A
 * drag past the touch slop consumes the moves and reports the position continuously. Accessibility
 * services can set the value through setProgress. When the control is disabled, none of these
 * inputs are installed.
 */
@Composable
private fun CircularOptionControl(
    modifier: Modifier,
    title: String,
    value: String,
    fraction: Float,
    hint: String,
    tint: Color,
    enabled: Boolean,
    secondaryFraction: Float? = null,
    onFractionChange: (Float) -> Unit
) {
    val liquid = LocalLiquidSpec.current
    // Clamped so the drawn arc and the reported progress always stay within 0..1.
    val linear = fraction.coerceIn(0f, 1f)
    // The pointer coroutine is keyed only on enabled and the slop, so it reads the latest callback
    // through this state instead of restarting whenever a new lambda is passed.
    val latestChange by rememberUpdatedState(onFractionChange)
    // Movement must exceed 8 dp from the down position before a gesture counts as a drag.
    val touchSlopPx = with(LocalDensity.current) { 8.dp.toPx() }
    val accessibilityLabel = "$title · $value · $hint"
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(72.dp)
                .then(
                    if (enabled) {
                        Modifier.pointerInput(enabled, touchSlopPx) {
                            awaitEachGesture {
                                // requireUnconsumed = false lets the ring start tracking even when
                                // another handler has already consumed the down event.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                var dragging = false
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // If the original pointer is missing from an event, the
                                    // gesture ends without reporting a value.
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                    // On release, only a gesture that never became a drag reports,
                                    // so a tap sets the value once at the lift point; a drag has
                                    // already reported every move.
                                    if (!change.pressed) {
                                        if (!dragging) {
                                            latestChange(
                                                circleFraction(
                                                    change.position.x,
                                                    change.position.y,
                                                    size.width.toFloat(),
                                                    size.height.toFloat()
                                                )
                                            )
                                        }
                                        break
                                    }
                                    // The distance is measured from where the finger went down, so
                                    // slow drift only counts once its total passes the slop.
                                    if (!dragging && (change.position - down.position).getDistance() > touchSlopPx) {
                                        dragging = true
                                    }
                                    if (dragging) {
                                        // Once dragging, moves are consumed so that handlers
                                        // checking consumption leave this gesture alone.
                                        change.consume()
                                        latestChange(
                                            circleFraction(
                                                change.position.x,
                                                change.position.y,
                                                size.width.toFloat(),
                                                size.height.toFloat()
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        Modifier
                    }
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = accessibilityLabel
                    progressBarRangeInfo = ProgressBarRangeInfo(linear, 0f..1f)
                    if (enabled) {
                        // The requested progress is clamped and passed to the same callback as
                        // touch, so its snapping applies too; the action always reports success.
                        setProgress { target ->
                            latestChange(target.coerceIn(0f, 1f))
                            true
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Canvas(Modifier.size(60.dp)) {
                // The full track is drawn first and the value arc on top of it, both with a stroke
                // of 9% of the canvas's smaller side.
                drawCircularArc(
                    liquid.surfaceEdge.copy(alpha = if (liquid.isLight) 0.5f else 0.35f),
                    1f,
                    size.minDimension * 0.09f
                )
                drawCircularArc(tint, linear, size.minDimension * 0.09f)
                // The secondary ring is inset by 22% of the canvas with a thinner stroke, so it
                // sits inside the main ring.
                if (secondaryFraction != null) {
                    drawCircularArc(
                        liquid.surfaceEdge.copy(alpha = if (liquid.isLight) 0.34f else 0.24f),
                        1f,
                        size.minDimension * 0.042f,
                        0.22f
                    )
                    drawCircularArc(
                        tint.copy(alpha = 0.72f),
                        secondaryFraction.coerceIn(0f, 1f),
                        size.minDimension * 0.042f,
                        0.22f
                    )
                }
            }
            // The value text turns muted when the control is disabled.
            Text(
                value,
                Modifier.padding(horizontal = 5.dp),
                color = if (enabled) liquid.text else liquid.muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Text(
            title,
            color = liquid.text,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 12.sp,
            maxLines = 1
        )
        // The depth and speed rings pass an empty hint, so only the context ring shows a line
        // here.
        if (hint.isNotBlank()) {
            Text(
                hint,
                color = liquid.muted,
                fontSize = 8.sp,
                lineHeight = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/** Clockwise position on the ring, starting at the top, as a value in 0..1. */
private fun circleFraction(x: Float, y: Float, width: Float, height: Float): Float =
    (
        (
            Math.toDegrees(
                atan2((y - height / 2f).toDouble(), (x - width / 2f).toDouble())
            ).toFloat() + 450f
        ) % 360f / 360f
    ).coerceIn(0f, 1f)

/**
 * The inset is the requested fraction of the smaller side plus half the stroke, so the rounded
 * stroke stays inside the canvas. For example, on a 150 px canvas with a 13.5 px stroke and no
 * inset scale, the arc box starts at 6.75 px and is 136.5 px wide. The arc starts at -90 degrees
 * (top) and sweeps clockwise through fraction × 360. The box size is clamped at 0 for very thick
 * strokes.
 */
private fun DrawScope.drawCircularArc(
    color: Color,
    fraction: Float,
    strokeWidth: Float,
    insetScale: Float = 0f
) {
    val arcInset = size.minDimension * insetScale + strokeWidth / 2f
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = fraction.coerceIn(0f, 1f) * 360f,
        useCenter = false,
        topLeft = Offset(arcInset, arcInset),
        size = Size(
            (size.width - 2f * arcInset).coerceAtLeast(0f),
            (size.height - 2f * arcInset).coerceAtLeast(0f)
        ),
        style = Stroke(strokeWidth, cap = StrokeCap.Round)
    )
}

/**
 * A read-only ring that animates to the given fraction and shows two lines of text in its center.
 */
@Composable
internal fun ContextUsageCircle(
    fraction: Float,
    centerText: String,
    supportingText: String,
    modifier: Modifier = Modifier,
    diameter: Dp = 108.dp,
    strokeWidth: Dp? = null
) {
    val liquid = LocalLiquidSpec.current
    // The target is clamped to 0..1, and changes animate over 260 ms instead of jumping.
    val progress by animateFloatAsState(
        targetValue = fraction.coerceIn(0f, 1f),
        animationSpec = tween(260),
        label = "context-ring"
    )
    Box(
        modifier.size(diameter),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // An explicit stroke width is converted to pixels; otherwise the stroke is 7.5% of the
            // smaller side, about 8.1 dp at the default 108 dp diameter.
            val stroke = strokeWidth?.toPx() ?: (size.minDimension * 0.075f)
            drawCircularArc(liquid.surfaceEdge.copy(alpha = if (liquid.isLight) 0.55f else 0.36f), 1f, stroke)
            drawCircularArc(liquid.accentBright, progress, stroke)
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            Text(
                centerText,
                color = liquid.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                supportingText,
                color = liquid.muted,
                fontSize = 10.sp
            )
        }
    }
}
