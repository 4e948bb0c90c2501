/*
 * A three-step first-run flow: an intro page, a provider and API key page with an optional
 * connection test, and a confirmation page that passes the built settings to onFinish. The step
 * index and chosen provider id persist across recreation, while the key, test state, message and
 * picker are remembered only for the composition. A picker dialog writes the provider id and
 * clears the key when the provider changes. The footer buttons, the back handler and the progress
 * bar all read the same step value, and the `testing` flag locks navigation until the `onTest`
 * callback answers.
 */
package com.lanlevio.futureai.feature.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.lanlevio.futureai.domain.ai.AiProviderPresets
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherDialog
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.components.dialogAction
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.gatherPageTransition
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import java.util.Locale

/**
 * onTest receives the settings plus a callback that must eventually be invoked with a result text,
 * since `testing` stays true until then. onFinish is called synchronously on the last step, and
 * its return value becomes the message, shown in the danger colour on that page.
 */
@Composable
fun OnboardingScreen(
    onTest: (AiSettings, (String) -> Unit) -> Unit,
    onFinish: (AiSettings) -> String?,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    // Ranges over 0, 1 and 2, where any value other than 0 or 1 renders the last page. Being
    // saveable, it survives recreation even though the key does not.
    var step by rememberSaveable { mutableStateOf(0) }
    // An empty id matches no preset, so `preset` is null until the user picks one.
    var providerId by rememberSaveable { mutableStateOf("") }
    // Plain remember keeps the key out of saved instance state. After recreation on step 2 the key
    // is empty, `valid` turns false, and the effect below moves the user back to step 1.
    var apiKey by remember { mutableStateOf("") }
    var showKey by remember { mutableStateOf(false) }
    // Any non-null value opens the provider dialog. The dialog body does not branch on the string.
    var picker by remember { mutableStateOf<String?>(null) }
    // One slot is shared by the test result on step 1 and the onFinish result on step 2. It is
    // cleared on navigation, key edits and provider picks so that old text never describes new
    // input.
    var message by remember { mutableStateOf<String?>(null) }
    var testing by remember { mutableStateOf(false) }
    // Re-resolved on each recomposition. An id that no longer exists in the presets yields null
    // and makes the form invalid.
    val preset = AiProviderPresets.all.firstOrNull { it.id == providerId }
    val valid = preset != null && apiKey.isNotBlank()

    // Settings built from the current provider and key; compared later to drop stale test results.
    fun configuration() = AiSettings(
        baseUrl = preset?.baseUrl ?: "",
        model = preset?.models?.firstOrNull()?.id ?: "",
        apiKey = apiKey.trim(),
        providerName = preset?.label ?: "默认配置",
        providerProtocol = preset?.protocol ?: ProviderProtocol.OPENAI_COMPATIBLE,
    )

    // The last step needs a valid configuration; fall back to the connection step otherwise.
    LaunchedEffect(valid) { if (step == 2 && !valid) step = 1 }
    // The handler is always enabled, so a back press on step 0 or during a test is consumed with
    // no effect.
    BackHandler { if (step > 0 && !testing) step -= 1 }

    // The status bar, navigation bar and IME insets are applied before the content padding, so the
    // footer buttons rise above the soft keyboard.
    Column(
        modifier
            .fillMaxSize()
            .background(spec.ambientMiddle)
            .windowInsetsPadding(WindowInsets.statusBars)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 18.dp),
    ) {
        Row(Modifier.testTag("onboarding-brand-anchor"), verticalAlignment = Alignment.CenterVertically) {
            Text("CONIX AI", Modifier.weight(1f), color = spec.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            // Shows the one-based step. For example, step 1 displays as 2 of 3.
            Text("首次设置  ${step + 1} / 3", color = spec.muted, fontSize = 11.sp)
        }
        val reduceMotion = LocalGlassPrefs.current.reduceMotion
        // The target is the fraction of completed steps: step 0 gives about 0.333, step 1 about
        // 0.667 and step 2 gives 1.0. With reduced motion, snap jumps straight to the target.
        val progress by animateFloatAsState(
            targetValue = (step + 1) / 3f,
            animationSpec = if (reduceMotion) snap() else spring(dampingRatio = 0.9f, stiffness = 520f),
            label = "onboarding-progress-fill",
        )
        Canvas(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 28.dp).height(3.dp).testTag("onboarding-progress")) {
            val gap = 7.dp.toPx()
            // Three segments share the width minus two gaps. For example, a 300px width with a
            // 21px gap gives segments of (300 − 42) / 3 = 86px.
            val segment = (size.width - gap * 2f) / 3f
            for (index in 0 until 3) {
                val x = (segment + gap) * index
                drawRoundRect(spec.surfaceEdge, Offset(x, 0f), Size(segment, size.height), CornerRadius(size.height / 2f))
                // Maps overall progress onto each segment. At progress 0.5, segment 0 gets 1.5
                // clamped to 1 (full), segment 1 gets 0.5 (half) and segment 2 gets −0.5 clamped
                // to 0 (skipped).
                val fill = (progress * 3f - index).coerceIn(0f, 1f)
                if (fill > 0f) {
                    drawRoundRect(spec.accent, Offset(x, 0f), Size(fill * segment, size.height), CornerRadius(size.height / 2f))
                }
            }
        }
        // Slide direction follows whether the step increased. During a transition, the outgoing
        // page has its semantics cleared because only the page equal to `step` keeps them, so
        // accessibility services and tests see one headline.
        AnimatedContent(
            targetState = step,
            modifier = Modifier.weight(1f).testTag("onboarding-page"),
            transitionSpec = { gatherPageTransition(targetState > initialState, reduceMotion) },
            label = "first-run-step",
        ) { page ->
            Column(
                Modifier
                    .fillMaxSize()
                    .then(if (page == step) Modifier else Modifier.clearAndSetSemantics { })
                    .background(spec.ambientMiddle)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                when (page) {
                    0 -> {
                        Text(
                            "让想法，\n向前一步。",
                            Modifier.testTag("onboarding-headline"),
                            color = spec.text,
                            fontSize = 37.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 46.sp,
                        )
                        Text("欢迎来到 CONIX AI。先花一点时间，建立属于你的 AI 连接。", color = spec.muted, fontSize = 14.sp, lineHeight = 23.sp)
                        IntroCard("01", "连接你选择的服务商", "选择服务商并粘贴 API Key。CONIX AI 会读取账号可用模型，再按任务自动选择。")
                        IntroCard("02", "让对话保持连贯", "自动带入近期对话；长期记忆由你编辑、保存和删除。")
                        IntroCard("03", "从对话走向行动", "在任务中心查看计划与步骤；需要改变手机状态的操作会先请求确认。")
                        Text("接下来必须完成 AI 连接设置，才能进入聊天。", color = spec.muted, fontSize = 11.sp, lineHeight = 18.sp)
                    }
                    1 -> {
                        Text(
                            "连接你的 AI",
                            Modifier.testTag("onboarding-headline"),
                            color = spec.text,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text("选择服务商并粘贴 API Key 即可。模型目录会自动读取；调用可能产生服务商费用。", color = spec.muted, fontSize = 13.sp, lineHeight = 21.sp)
                        // Sets the picker, which opens the provider dialog at the bottom of this
                        // function.
                        SelectionField("服务商", preset?.label ?: "请选择服务商", Modifier.testTag("onboarding-provider-field")) { picker = "provider" }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("API Key", Modifier.weight(1f), color = spec.muted, fontSize = 12.sp)
                                // Flips the visual transformation of the key field between masked
                                // and plain text without changing the stored value.
                                GatherTextButton(onClick = { showKey = !showKey }) {
                                    Text(if (showKey) "隐藏" else "显示", color = spec.muted, fontSize = 11.sp)
                                }
                            }
                            val shape = ContinuousCornerShape(14.dp)
                            // Every edit trims surrounding whitespace and caps the key at 8192
                            // characters, so a pasted key with trailing spaces or newlines is
                            // stored bare. Each edit also clears the message, which may describe
                            // the previous key.
                            BasicTextField(
                                value = apiKey,
                                onValueChange = {
                                    apiKey = it.trim().take(8192)
                                    message = null
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(shape)
                                    .background(spec.surfaceTint)
                                    .border(0.7.dp, spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.72f else 0.34f), shape)
                                    .padding(15.dp)
                                    .testTag("onboarding-api-key")
                                    .semantics { contentDescription = "API Key" },
                                textStyle = TextStyle(color = spec.text, fontSize = 14.sp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                singleLine = true,
                                visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
                                cursorBrush = SolidColor(spec.accent),
                                decorationBox = { inner ->
                                    Box {
                                        // The placeholder sits beneath the inner field in the same
                                        // Box and shows only while the key is empty.
                                        if (apiKey.isEmpty()) {
                                            Text("粘贴服务商提供的密钥", color = spec.muted, fontSize = 13.sp)
                                        }
                                        inner()
                                    }
                                },
                            )
                        }
                        // Enabled only for a valid form with no test in flight. The settings are
                        // captured before the call, so the callback can compare them against the
                        // form as it is when the answer arrives.
                        GatherTextButton(
                            onClick = {
                                val settings = configuration()
                                testing = true
                                message = null
                                onTest(settings) { result ->
                                    testing = false
                                    // The provider and key fields stay editable during a test. If
                                    // the user edits the key mid-test, `testing` still resets but
                                    // the outdated result is discarded.
                                    if (settings == configuration()) message = result
                                }
                            },
                            enabled = valid && !testing,
                        ) {
                            Text(if (testing) "正在测试连接…" else "测试连接（可选）", color = spec.accent, fontSize = 12.sp)
                        }
                        // The colour depends on a fixed success phrase inside the text. Any other
                        // text, including unexpected wording, is shown in the danger colour.
                        message?.let {
                            Text(
                                it,
                                color = if (it.contains("连接成功")) spec.success else spec.danger,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                        }
                        IntroCard("隐私", "密钥保存在你的设备上", "密钥使用 Android Keystore 加密保存。发送消息时，请求会直接交给你选择的服务商。")
                    }
                    else -> {
                        Text(
                            "准备好，\n开始第一段对话。",
                            Modifier.testTag("onboarding-headline"),
                            color = spec.text,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 42.sp,
                        )
                        // Step 2 is normally reached only with a valid form, so the label is the
                        // chosen preset's. The empty fallback covers the frame before the effect
                        // sends the user back.
                        IntroCard("已选", preset?.label ?: "", "将自动读取账号可用模型，并按任务与模型能力选择。")
                        IntroCard("记忆", "先由你决定，再被记住", "长期记忆初始为空。可在聊天菜单的“记忆与上下文”中编辑；保存的记忆会随后续请求发送给服务商。")
                        IntroCard("权限", "用到时再开启", "操作进度通知、文件选择等权限会在使用相关功能时请求。")
                        Text("完成后，你仍可在设置中更换服务商与外观；需要时可在聊天内临时指定模型。", color = spec.muted, fontSize = 12.sp, lineHeight = 20.sp)
                        // Holds the onFinish result, because navigation into this page cleared any
                        // test message.
                        message?.let { Text(it, color = spec.danger, fontSize = 12.sp) }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 18.dp).testTag("onboarding-footer"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hidden on the intro page and disabled while a test runs, so the step never drops
            // below 0 mid-test.
            if (step > 0) {
                GatherTextButton(
                    onClick = {
                        step -= 1
                        message = null
                    },
                    enabled = !testing,
                ) { Text("上一步", color = spec.muted) }
            }
            // On step 0 the button is enabled unless a test runs. Steps 1 and 2 also require
            // `valid`. Below step 2 it advances; on step 2 it submits.
            GatherButton(
                onClick = {
                    if (step < 2) {
                        step += 1
                        message = null
                    } else {
                        // A null return clears the message, and a non-null return appears under
                        // the last page in the danger colour.
                        message = onFinish(configuration())
                    }
                },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                enabled = !testing && (step == 0 || valid),
                shape = ContinuousCornerShape(17.dp),
            ) {
                Text(
                    when (step) {
                        0 -> "开始设置"
                        1 -> "继续"
                        else -> "保存并进入 CONIX AI"
                    },
                    fontSize = 14.sp,
                )
            }
        }
    }
    // The query is keyed on the picker and provider id, so it restarts empty whenever the dialog
    // reopens after a pick.
    picker?.let { activePicker ->
        var query by remember(activePicker, providerId) { mutableStateOf("") }
        val providers = AiProviderPresets.all.map { it.id to it.label }
        GatherDialog(
            onDismissRequest = { picker = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            val shape = ContinuousCornerShape(22.dp)
            Column(
                Modifier
                    .fillMaxWidth(0.92f)
                    .heightIn(max = 540.dp)
                    .clip(shape)
                    .background(spec.surfaceTint)
                    .border(0.7.dp, spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.72f else 0.34f), shape)
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("选择服务商", color = spec.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                val fieldShape = ContinuousCornerShape(12.dp)
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(fieldShape)
                        .background(spec.ambientMiddle)
                        .border(0.7.dp, spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.72f else 0.34f), fieldShape)
                        .padding(13.dp),
                    textStyle = TextStyle(color = spec.text, fontSize = 14.sp),
                    singleLine = true,
                    decorationBox = { inner ->
                        Box {
                            if (query.isBlank()) {
                                Text("搜索服务商名称", color = spec.muted, fontSize = 12.sp)
                            }
                            inner()
                        }
                    },
                )
                // distinctBy keeps the first preset for each id, because LazyColumn rejects
                // duplicate item keys. The filter is a case-insensitive substring match on id or
                // label, and a blank query matches every entry because `contains("")` is true.
                val filtered = providers
                    .distinctBy { it.first }
                    .filter { it.first.contains(query, ignoreCase = true) || it.second.contains(query, ignoreCase = true) }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(filtered, key = { it.first }) { (id, label) ->
                        val selected = id == providerId
                        Text(
                            label,
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Choosing a different provider discards the key typed for the
                                    // old one. Re-picking the current provider keeps it.
                                    if (!selected) apiKey = ""
                                    providerId = id
                                    message = null
                                    picker = null
                                }
                                .padding(vertical = 12.dp),
                            color = if (selected) spec.accent else spec.text,
                            fontSize = 14.sp,
                        )
                    }
                    // Added as a separate item, so an empty result still shows guidance instead of
                    // a blank list.
                    if (filtered.isEmpty()) {
                        item { Text("没有匹配项，试试其他关键词。", color = spec.muted, fontSize = 12.sp) }
                    }
                }
                GatherTextButton(onClick = dialogAction { picker = null }) { Text("关闭", color = spec.muted) }
            }
        }
    }
}

/**
 * A labelled, clickable value row. Its content description merges label and value so a screen
 * reader announces both as one node.
 */
@Composable
private fun SelectionField(label: String, value: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val spec = LocalLiquidSpec.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(label, color = spec.muted, fontSize = 12.sp)
        val shape = ContinuousCornerShape(14.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(spec.surfaceTint)
                .border(0.7.dp, spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.72f else 0.34f), shape)
                .clickable(onClick = onClick)
                .semantics { contentDescription = "$label：$value" }
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(value, Modifier.weight(1f), color = spec.text, fontSize = 14.sp)
            Text("⌄", color = spec.muted, fontSize = 18.sp)
        }
    }
}

/**
 * A row with a fixed 48dp index column beside a title and body, followed by a divider.
 * `animateContentSize` animates height changes when the text changes.
 */
@Composable
private fun IntroCard(index: String, title: String, text: String) {
    val spec = LocalLiquidSpec.current
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
            // Upper-cased with `Locale.ROOT`, so the result does not depend on the device
            // language.
            Text(
                index.uppercase(Locale.ROOT),
                Modifier.width(48.dp).padding(top = 2.dp),
                color = spec.accentBright,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.8.sp,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = spec.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
                Text(text, color = spec.muted, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
        // The divider starts 48dp in, aligning it with the title column instead of the index
        // column.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 48.dp)
                .height(1.dp)
                .background(spec.surfaceEdge.copy(alpha = if (spec.isLight) 0.72f else 0.4f)),
        )
    }
}
