/*
 * Holds fixed Compose text content for the settings screens: button captions, search and
 * instruction placeholders, text-field labels and dialog titles. Each one is a val on a singleton
 * object, so it is built once and every caller passes the same lambda instance on every
 * recomposition. Lambdas typed RowScope.() -> Unit fit the content slot of Material3 buttons, and
 * the plain () -> Unit ones fit label, placeholder and title slots. Translated text goes through
 * appText with a Chinese and an English string, while the numeric and header placeholders are
 * literal. The annotation silences unused-symbol warnings for the file.
 */
@file:Suppress("unused")

package com.lanlevio.futureai.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

/**
 * Internal, so only code in this module can reach these lambdas; the fields are read-only and need
 * no call order.
 */
internal object ComposableSingletons {
    /**
     * Small cyan 11 sp caption; the same style is repeated for the other secondary actions below
     * (export all, replace, clear, presets) so they look alike.
     */
    val testConnectionLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("测试连接", "Test connection"), color = FuturePalette.Cyan, fontSize = 11.sp)
    }

    /**
     * Larger 14 sp bold caption, set apart from the 11 sp secondary actions.
     */
    val saveAndEnableLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("保存并启用", "Save and enable"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    val importLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("导入", "Import"))
    }

    val addLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("新增", "Add"))
    }

    val exportAllJsonLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("导出全部 JSON", "Export all JSON"), color = FuturePalette.Cyan, fontSize = 11.sp)
    }

    /**
     * No RowScope receiver, because a placeholder slot takes a plain composable rather than button
     * content.
     */
    val searchPlaceholder: @Composable () -> Unit = {
        Text(text = appText("搜索配置名称、协议或模型", "Search profile, protocol or model"), color = FuturePalette.Muted)
    }

    val exportLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("导出", "Export"), fontSize = 11.sp)
    }

    val duplicateLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("复制", "Duplicate"), fontSize = 11.sp)
    }

    val replaceLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("覆盖", "Replace"), color = FuturePalette.Cyan, fontSize = 11.sp)
    }

    val appendLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("追加", "Append"), color = FuturePalette.VioletBright, fontSize = 11.sp)
    }

    /**
     * The muted color is dimmed to 75% alpha so this example text looks fainter than typed input;
     * the headers placeholder uses the same dimming.
     */
    val instructionPlaceholder: @Composable () -> Unit = {
        Text(text = appText("例如：请用简洁、清晰的中文回答。", "e.g. Answer clearly and concisely."), color = FuturePalette.Muted.copy(alpha = 0.75f))
    }

    val clearLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("清空", "Clear"), color = FuturePalette.Cyan, fontSize = 11.sp)
    }

    /**
     * The -20 to 20 range appears only in this caption; nothing in this object enforces it.
     */
    val routingPreferenceLabel: @Composable () -> Unit = {
        Text(text = appText("自动选模偏好（-20 到 20）", "Automatic routing preference (-20 to 20)"))
    }

    val defaultLabel: @Composable () -> Unit = {
        Text(text = appText("默认", "Default"))
    }

    val maxOutputTokensLabel: @Composable () -> Unit = {
        Text(text = appText("最大输出 Token", "Maximum output tokens"))
    }

    val temperaturePresetsLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("温度预设 ▾", "Temperature presets ▾"), color = FuturePalette.Cyan, fontSize = 11.sp)
    }

    val outputLimitPresetsLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("输出上限预设 ▾", "Output limit presets ▾"), color = FuturePalette.Cyan, fontSize = 11.sp)
    }

    val inputLabel: @Composable () -> Unit = {
        Text(text = appText("输入", "Input"))
    }

    /**
     * Literal example value, not passed through appText, so it reads the same in both languages;
     * the output placeholder works the same way.
     */
    val inputPlaceholder: @Composable () -> Unit = {
        Text(text = "e.g. 0.15")
    }

    val outputLabel: @Composable () -> Unit = {
        Text(text = appText("输出", "Output"))
    }

    val outputPlaceholder: @Composable () -> Unit = {
        Text(text = "e.g. 0.60")
    }

    /**
     * Shows two headers in "Name: value" form, one per line, split by the embedded newline.
     */
    val headersPlaceholder: @Composable () -> Unit = {
        Text(text = "X-Tenant-ID: team-123\nX-API-Version: 2025-01-01", color = FuturePalette.Muted.copy(alpha = 0.75f))
    }

    /**
     * Shows 15 for the connect timeout and, below, 60 for the idle timeout; both fields are
     * labelled in seconds.
     */
    val connectTimeoutPlaceholder: @Composable () -> Unit = {
        Text(text = "15")
    }

    val connectTimeoutLabel: @Composable () -> Unit = {
        Text(text = appText("连接超时（秒）", "Connection timeout (sec)"))
    }

    val idleTimeoutPlaceholder: @Composable () -> Unit = {
        Text(text = "60")
    }

    val idleTimeoutLabel: @Composable () -> Unit = {
        Text(text = appText("响应空闲（秒）", "Response idle timeout (sec)"))
    }

    val saveProfileLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("保存配置", "Save profile"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Unlike testConnectionLabel, this caption keeps the default font size and adds a note about
     * token use.
     */
    val testConnectionNoTokensLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("测试连接（不消耗生成 Token）", "Test connection (does not generate tokens)"), color = FuturePalette.Cyan)
    }

    /**
     * Uses the Danger color so the delete action stands out from the cyan actions.
     */
    val deleteProviderLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("删除服务商", "Delete provider"), color = FuturePalette.Danger)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("取消", "Cancel"))
    }

    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("完成", "Done"))
    }

    val chooseProviderTitle: @Composable () -> Unit = {
        Text(text = appText("选择 AI 服务商", "Choose an AI provider"))
    }

    val importDraftLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("导入草稿", "Import draft"))
    }

    /**
     * Same text as cancelLabel, but a separate lambda, so the import dialog's button can be
     * restyled without changing the other one.
     */
    val cancelImportLabel: @Composable RowScope.() -> Unit = {
        Text(text = appText("取消", "Cancel"))
    }

    val importProvidersTitle: @Composable () -> Unit = {
        Text(text = appText("导入服务商配置", "Import provider profiles"))
    }

    val pasteJsonLabel: @Composable () -> Unit = {
        Text(text = appText("粘贴配置 JSON", "Paste profile JSON"))
    }
}
