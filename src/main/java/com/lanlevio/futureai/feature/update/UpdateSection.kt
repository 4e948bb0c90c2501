/*
 * Renders the app-update card: a header with the installed version, a status strip, one animated
 * content slot and a row of action buttons, all derived from the check result, checking flag,
 * message and download progress passed in by the caller. UpdateSection derives two separate views
 * of that input: an UpdateVisualStage for the status strip and its mark, and an UpdateSlotPhase
 * from updateSlotState for the content slot. The two can disagree when only the message signals a
 * failure. The callbacks are handed to the buttons and the release-notes link, and nothing here
 * calls them directly. DownloadProgressCard shows bytes, speed and time left, then an animated
 * check mark once verified, and most animations become instant changes when reduced motion is on.
 */
package com.lanlevio.futureai.feature.update

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.data.update.UpdateTransferProgress
import com.lanlevio.futureai.data.update.formatUpdateBytes
import com.lanlevio.futureai.data.update.formatUpdateDuration
import com.lanlevio.futureai.ui.components.GatherButton
import com.lanlevio.futureai.ui.components.GatherLinearProgressIndicator
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText
import com.lanlevio.futureai.ui.theme.contentPanel

/**
 * Holds no state of its own beyond composition locals, and every value shown is recomputed from
 * the parameters on each recomposition. downloadProgress is a percentage. Any non-null value puts
 * both the stage and the slot into a download-related case, whatever result or checking say.
 * installButtonText defaults to one of the two labels that installLabel below translates.
 */
@Composable
fun UpdateSection(
    result: UpdateCheckResult?,
    checking: Boolean,
    message: String?,
    downloadProgress: Int?,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    installButtonText: String = "系统确认安装",
    onViewNotes: () -> Unit = {},
    downloadTransfer: UpdateTransferProgress? = null,
) {
    // updateSlotState also scans message for failure words and the stage below does not. A failure
    // message alone therefore turns the slot to ERROR while the status strip can still read as
    // ready or up to date.
    val visualState = updateSlotState(
        result,
        checking,
        downloadProgress,
        downloadTransfer,
        message,
    )
    // UpdateSectionControls decides which buttons exist and which are enabled from the same four
    // inputs, independently of the stage and phase computed here.
    val controls = UpdateSectionControls.forState(
        result = result,
        checking = checking,
        downloadProgress = downloadProgress,
        transfer = downloadTransfer,
    )
    // Only the reduceMotion preference is read here, while DownloadProgressCard also treats
    // lowPerformance as reduced motion.
    val reduceMotion = LocalGlassPrefs.current.reduceMotion
    val liquid = LocalLiquidSpec.current
    val context = LocalContext.current
    // getPackageInfo can throw when the package is not found, and versionName may be null. In both
    // cases nothing is shown after the version label instead of composition failing.
    val currentVersion = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")

    // Download cases are tested before checking and result, so a stale Available result never
    // hides an active download. For example, downloadProgress 100 with downloadTransfer null gives
    // INSTALL_READY, while 100 with a transfer in a non-verifying stage stays DOWNLOADING. The
    // first four branches mirror those of updateSlotState.
    val stage = when {
        downloadProgress != null && downloadTransfer?.stage == UpdateTransferProgress.Stage.VERIFYING -> UpdateVisualStage.VERIFYING
        downloadProgress != null && downloadProgress >= 100 && downloadTransfer == null -> UpdateVisualStage.INSTALL_READY
        downloadProgress != null -> UpdateVisualStage.DOWNLOADING
        checking -> UpdateVisualStage.CHECKING
        result is UpdateCheckResult.Available -> UpdateVisualStage.AVAILABLE
        result is UpdateCheckResult.UpToDate -> UpdateVisualStage.UP_TO_DATE
        result is UpdateCheckResult.Failed || result is UpdateCheckResult.InvalidMetadata || result is UpdateCheckResult.NoInstallableApk -> UpdateVisualStage.ERROR
        else -> UpdateVisualStage.READY
    }
    // DOWNLOADING and VERIFYING share one title here, while the pill inside UpdateStatusCard names
    // VERIFYING separately. During verification the title and the pill therefore read differently.
    val (statusLabel, statusTint) = when (stage) {
        UpdateVisualStage.CHECKING -> appText("正在检查", "Checking") to liquid.cyan
        UpdateVisualStage.INSTALL_READY -> appText("安装包就绪", "Ready to install") to liquid.success
        UpdateVisualStage.DOWNLOADING,
        UpdateVisualStage.VERIFYING,
        -> appText("正在下载", "Downloading") to liquid.accentBright
        UpdateVisualStage.AVAILABLE -> appText("发现更新", "Update available") to liquid.accentBright
        UpdateVisualStage.UP_TO_DATE -> appText("已是最新", "Up to date") to liquid.success
        UpdateVisualStage.ERROR -> appText("需要处理", "Action needed") to liquid.danger
        UpdateVisualStage.READY -> appText("准备检查", "Ready to check") to liquid.muted
    }
    // Only the known built-in labels are translated; custom labels are shown as given.
    val installLabel = when (installButtonText) {
        "系统确认安装" -> appText(installButtonText, "Install")
        "打开安装授权" -> appText(installButtonText, "Allow installs")
        else -> installButtonText
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .contentPanel(ContinuousCornerShape(24.dp))
            .padding(20.dp)
            .testTag("update-section-card"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = appText("应用更新", "App updates"),
                    color = FuturePalette.Text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "${appText("当前版本", "Current version")}  $currentVersion",
                    color = FuturePalette.Muted,
                    fontSize = 11.sp,
                )
            }
        }

        // The status strip uses the raw message only for its ERROR subtitle. In every other stage
        // the subtitle is built from stage, result, progress and transfer.
        UpdateStatusCard(
            stage = stage,
            status = statusLabel,
            tint = statusTint,
            result = result,
            message = message,
            progress = downloadProgress,
            transfer = downloadTransfer,
            reducedMotion = reduceMotion,
        )

        // Download phases reserve a minimum slot height.
        val updateSlotHeight = if (visualState.phase in setOf(UpdateSlotPhase.DOWNLOADING, UpdateSlotPhase.VERIFYING, UpdateSlotPhase.VERIFIED)) {
            // 122dp is above the download card's own 92dp minimum, so the slot keeps one floor
            // through downloading, verifying and verified while the inner card grows past it.
            Modifier.heightIn(min = 122.dp)
        } else {
            Modifier
        }
        // Only one content is shown at a time. The transition spec, the size animation and the
        // content key below together decide when a change animates.
        AnimatedContent(
            targetState = visualState,
            modifier = Modifier
                .fillMaxWidth()
                .then(updateSlotHeight)
                .testTag("update-content-slot"),
            transitionSpec = {
                val transform = if (reduceMotion) {
                    // With reduced motion the content swaps without fade or slide, but the
                    // SizeTransform spring below still animates the slot's size change.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    // Entering content fades in over 180ms while springing up from one eighteenth
                    // of its height below, so a 180px-tall content starts 10px low.
                    val enter = (
                        fadeIn(animationSpec = tween(180, easing = FastOutSlowInEasing))
                            + slideInVertically(
                                animationSpec = spring(
                                    dampingRatio = 0.92f,
                                    stiffness = 720f,
                                ),
                                initialOffsetY = { it / 18 },
                            )
                        )
                    // Exiting content rises by one thirtieth of its height, e.g. 6px for 180px. It
                    // fades out in 135ms, faster than the fade-in, so old and new copies overlap
                    // only briefly.
                    val exit = (
                        fadeOut(animationSpec = tween(135, easing = FastOutSlowInEasing))
                            + slideOutVertically(
                                animationSpec = tween(155, easing = FastOutSlowInEasing),
                                targetOffsetY = { -it / 30 },
                            )
                        )
                    // clip = true in the SizeTransform keeps sliding content inside the slot's
                    // animated bounds instead of drawing over the buttons below.
                    enter togetherWith exit
                }
                transform.using(
                    SizeTransform(
                        clip = true,
                        sizeAnimationSpec = { _, _ ->
                            spring(
                                dampingRatio = 0.94f,
                                stiffness = 680f,
                            )
                        },
                    ),
                )
            },
            label = "update-single-slot-transition",
            contentKey = { state ->
                when (state.phase) {
                    // Downloading, verifying and verified share one key, so moving between them
                    // keeps the same DownloadProgressCard instead of cross-fading a new one. Its
                    // inner AnimatedContent blocks and check-mark animation then show the change.
                    // Every other phase keys on itself, so each of those changes animates.
                    UpdateSlotPhase.DOWNLOADING,
                    UpdateSlotPhase.VERIFYING,
                    UpdateSlotPhase.VERIFIED,
                    -> UpdateSlotPhase.DOWNLOADING
                    else -> state.phase
                }
            },
        ) { content ->
            when (content.phase) {
                // EMPTY, chosen for UpToDate, leaves the slot blank because the status strip
                // already shows the up-to-date state.
                UpdateSlotPhase.EMPTY -> Unit

                UpdateSlotPhase.GUIDE -> StatusMessage(
                    text = appText("可以在此手动检查更新。", "Check for updates here."),
                    color = FuturePalette.Muted,
                )

                UpdateSlotPhase.CHECKING -> StatusMessage(
                    text = appText("正在读取版本信息…", "Loading version details…"),
                    color = FuturePalette.Muted,
                )

                // A null progress draws an empty bar here.
                UpdateSlotPhase.DOWNLOADING,
                UpdateSlotPhase.VERIFYING -> DownloadProgressCard(
                    progress = content.progress ?: 0,
                    transfer = content.transfer,
                )

                // VERIFIED defaults to a full bar. A non-null verifiedMessage is what switches
                // DownloadProgressCard into its completed look, and any caller message replaces
                // the default verified text.
                UpdateSlotPhase.VERIFIED -> DownloadProgressCard(
                    progress = content.progress ?: 100,
                    transfer = content.transfer,
                    verifiedMessage = content.message ?: appText("APK 已完成完整性校验，可以安装。", "The APK is verified and ready to install."),
                )

                UpdateSlotPhase.RELEASE -> {
                    // updateSlotState chooses RELEASE only for an Available result, so the cast
                    // normally succeeds. If it does not, this content draws nothing.
                    val available = content.result as? UpdateCheckResult.Available ?: return@AnimatedContent
                    val release = available.release
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(ContinuousCornerShape(18.dp))
                            .background(FuturePalette.Panel.copy(alpha = 0.24f))
                            .border(0.8.dp, FuturePalette.Muted.copy(alpha = 0.18f), ContinuousCornerShape(18.dp))
                            .padding(15.dp)
                            .testTag("update-release-card"),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = release.versionName,
                                color = FuturePalette.Text,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f),
                            )
                            // This when is exhaustive over ReleaseChannel, so a new channel value
                            // stops it compiling until a label is added. UpdateStatusCard uses
                            // if/else and would show such a value with the internal label.
                            Text(
                                text = when (release.channel) {
                                    ReleaseChannel.FORMAL -> appText("正式版", "Release")
                                    ReleaseChannel.INTERNAL_DEV -> appText("内部开发", "Internal")
                                },
                                color = FuturePalette.VioletBright,
                                fontSize = 11.sp,
                            )
                        }
                        // Only the first ten characters of publishedAt are kept. A blank value
                        // stays blank after take and falls back to the unknown-date text.
                        Text(
                            text = "${appText("发布于", "Published")} ${
                                release.publishedAt
                                    .take(10)
                                    .ifBlank { appText("日期未知", "date unknown") }
                            }",
                            color = FuturePalette.Muted,
                            fontSize = 11.sp,
                        )

                        // The preview and the full-notes link appear only for non-blank notes, so
                        // onViewNotes cannot be reached from this card when there are no notes.
                        if (release.notes.isNotBlank()) {
                            // Both localized variants go to appText. The chosen text is cut to 360
                            // characters and then to four ellipsized lines, whichever limit is
                            // reached first.
                            Text(
                                text = appText(
                                    localizedReleaseNotes(release.notes, false),
                                    localizedReleaseNotes(release.notes, true),
                                ).take(360),
                                color = FuturePalette.Text.copy(alpha = 0.88f),
                                fontSize = 11.sp,
                                lineHeight = 16.sp,
                                maxLines = 4,
                                overflow = TextOverflow.Ellipsis,
                            )
                            GatherTextButton(
                                onClick = onViewNotes,
                                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                            ) {
                                Text(
                                    text = appText("查看完整发布说明", "Read the full release notes"),
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }

                // Failure results show their own text. The else branch covers a slot that is in
                // ERROR only because of a failure word in message: it shows that message, or a
                // fallback when message is null.
                UpdateSlotPhase.ERROR -> when (val failure = content.result) {
                    UpdateCheckResult.NoInstallableApk -> StatusMessage(
                        text = appText("发现新版本，但发布内容中没有可验证的 APK。", "An update is available, but no verifiable APK was found."),
                        color = FuturePalette.Danger,
                    )
                    is UpdateCheckResult.InvalidMetadata -> StatusMessage(failure.message, FuturePalette.Danger)
                    is UpdateCheckResult.Failed -> StatusMessage(failure.message, FuturePalette.Danger)
                    else -> StatusMessage(
                        content.message ?: appText("更新检查未能完成。", "The update check did not finish."),
                        FuturePalette.Danger,
                    )
                }
            }
        }

        val checkLabel = if (checking) {
            appText("检查中…", "Checking…")
        } else {
            appText("检查更新", "Check updates")
        }
        val downloadLabel = appText("下载更新", "Download")
        val cancelLabel = appText("取消下载", "Cancel")
        // The check button is always listed and only its enabled flag varies. Download, cancel and
        // install are added only when their control flag is true, so they are never drawn
        // disabled. List order is on-screen order.
        val actions = listOf(
            UpdateAction(checkLabel, controls.checkEnabled, onCheck),
            if (controls.downloadEnabled) UpdateAction(downloadLabel, true, onDownload) else null,
            if (controls.cancelEnabled) UpdateAction(cancelLabel, true, onCancel) else null,
            if (controls.installEnabled) UpdateAction(installLabel, true, onInstall) else null,
        ).filterNotNull()
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(),
        ) {
            // Two actions in a 240dp-wide box are compact and stack. At 300dp they stack only if
            // fontScale is at least 1.35. A single action never stacks and fills the row alone.
            val compactButtons = actions.size > 1 && maxWidth < 260.dp
            val stackButtons = actions.size > 1 && (
                compactButtons || (LocalDensity.current.fontScale >= 1.35f)
                )
            if (stackButtons) {
                // Narrow widths and large font scales stack the buttons vertically.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each stacked button takes the full width, while in the row each takes an
                    // equal weighted share.
                    actions.forEach { action -> UpdateActionButton(action, Modifier.fillMaxWidth()) }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    actions.forEach { action -> UpdateActionButton(action, Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Draws the fixed-height status strip: a mark, a title, a one-line subtitle and a pill, swapped by
 * an AnimatedContent keyed on stage. The subtitle text also goes into the row's accessibility
 * description together with the title.
 */
@Composable
private fun UpdateStatusCard(
    stage: UpdateVisualStage,
    status: String,
    tint: Color,
    result: UpdateCheckResult?,
    message: String?,
    progress: Int?,
    transfer: UpdateTransferProgress?,
    reducedMotion: Boolean,
) {
    val liquid = LocalLiquidSpec.current
    // semanticContent is both the visible subtitle and part of the accessibility text. Its
    // branches follow stage only, except DOWNLOADING, AVAILABLE and ERROR, which also read
    // transfer, progress, result or message.
    val semanticContent = when {
        stage == UpdateVisualStage.CHECKING -> appText(
            "正在连接发布源并验证版本信息",
            "Connecting to release source and verifying metadata",
        )
        stage == UpdateVisualStage.VERIFYING -> appText(
            "正在核对 SHA-256 与 APK 签名",
            "Checking SHA-256 and APK signature",
        )
        stage == UpdateVisualStage.INSTALL_READY -> appText(
            "校验通过，可开始安装",
            "Verification passed; ready to install",
        )
        // Transfer data wins over the bare percentage. A transfer with percent 42 gives the
        // downloaded size plus " · 42%", and a transfer with null percent gives the size alone.
        // With no transfer, progress 42 gives "42% complete", and with neither the generic
        // downloading text is used.
        stage == UpdateVisualStage.DOWNLOADING -> transfer?.let {
            val downloaded = formatUpdateBytes(it.downloadedBytes)
            val percent = it.percent?.let { value -> " · $value%" }.orEmpty()
            appText(
                "已下载 $downloaded$percent",
                "$downloaded downloaded$percent",
            )
        } ?: progress?.let { value ->
            appText("已完成 $value%", "$value% complete")
        } ?: appText(
            "安装包正在安全下载",
            "The package is downloading securely",
        )
        // Falls back to the generic text when result is not Available; the safe cast guards this
        // even though the stage order rarely allows it.
        stage == UpdateVisualStage.AVAILABLE -> (result as? UpdateCheckResult.Available)?.release?.let { release ->
            val channel = if (release.channel == ReleaseChannel.FORMAL) {
                appText("正式版", "Release")
            } else {
                appText("内部开发", "Internal")
            }
            "${release.versionName} · $channel"
        } ?: appText(
            "已找到可安装的更新",
            "An installable update is available",
        )
        stage == UpdateVisualStage.UP_TO_DATE -> appText(
            "当前版本已与发布源同步",
            "Your installed version is current",
        )
        // A blank message counts as missing, so the fallback shows instead of an empty subtitle.
        stage == UpdateVisualStage.ERROR -> message?.takeIf { it.isNotBlank() } ?: appText(
            "检查未能完成，请稍后重试",
            "The check did not finish. Please retry.",
        )
        else -> appText(
            "从发布源读取并核对版本信息",
            "Read and verify version information",
        )
    }
    // The fixed 68dp height keeps the strip the same size across stages, and the SizeTransform
    // below snaps rather than animating any inner size change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .clip(ContinuousCornerShape(18.dp))
            .background(liquid.surfaceTint.copy(alpha = if (liquid.isLight) 0.46f else 0.36f))
            .border(0.8.dp, tint.copy(alpha = 0.24f), ContinuousCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .testTag("update-status-card")
            .semantics {
                // Title and subtitle are joined into one description so accessibility services
                // announce the whole state in one pass.
                contentDescription = "$status. $semanticContent"
            },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content key is the stage, so only a stage change slides the content. Subtitle
        // changes within a stage, such as byte counts growing during a download, update the
        // current content without a transition.
        AnimatedContent(
            targetState = UpdateStatusContent(
                stage = stage,
                title = status,
                subtitle = semanticContent,
                tint = tint,
            ),
            transitionSpec = {
                val transform = if (reducedMotion) {
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    (
                        fadeIn(tween(155, easing = FastOutSlowInEasing)) +
                            slideInVertically(
                                spring(
                                    dampingRatio = 0.94f,
                                    stiffness = 780f,
                                ),
                            ) { it / 5 }
                        ).togetherWith(
                        fadeOut(tween(125, easing = FastOutSlowInEasing)) +
                            slideOutVertically(tween(135, easing = FastOutSlowInEasing)) { -it / 8 },
                    )
                }
                transform.using(
                    SizeTransform(clip = true, sizeAnimationSpec = { _, _ -> snap() }),
                )
            },
            label = "update-state-source-destination",
            contentKey = { it.stage },
        ) { content ->
            val pillLabel = when (content.stage) {
                UpdateVisualStage.READY -> appText("准备检查", "Ready to check")
                UpdateVisualStage.CHECKING -> appText("正在检查", "Checking")
                UpdateVisualStage.AVAILABLE -> appText("发现更新", "Update available")
                UpdateVisualStage.UP_TO_DATE -> appText("已是最新", "Up to date")
                UpdateVisualStage.DOWNLOADING -> appText("正在下载", "Downloading")
                UpdateVisualStage.VERIFYING -> appText("正在验证", "Verifying")
                UpdateVisualStage.INSTALL_READY -> appText("安装包就绪", "Ready to install")
                UpdateVisualStage.ERROR -> appText("需要处理", "Action needed")
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UpdateStatusMark(stage = content.stage, tint = content.tint, reducedMotion = reducedMotion)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        text = content.title,
                        color = liquid.text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = content.subtitle,
                        color = liquid.muted,
                        fontSize = 10.sp,
                        lineHeight = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                StatusPill(pillLabel, content.tint)
            }
        }
    }
}

/**
 * Shows a rotating arc while checking, downloading or verifying, and a static glyph otherwise.
 * With reduced motion those busy stages fall to the final else branch and show a tinted download
 * glyph instead of the arc.
 */
@Composable
private fun UpdateStatusMark(stage: UpdateVisualStage, tint: Color, reducedMotion: Boolean) {
    val active = stage == UpdateVisualStage.CHECKING ||
        stage == UpdateVisualStage.DOWNLOADING ||
        stage == UpdateVisualStage.VERIFYING
    val liquid = LocalLiquidSpec.current
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(ContinuousCornerShape(13.dp))
            .background(tint.copy(alpha = 0.12f))
            .border(0.7.dp, tint.copy(alpha = 0.20f), ContinuousCornerShape(13.dp))
            .testTag("update-status-mark"),
        contentAlignment = Alignment.Center,
    ) {
        if (active && !reducedMotion) {
            // The infinite transition is created only inside this branch, so it exists only while
            // the mark is busy and motion is allowed; leaving the branch drops it.
            val transition = rememberInfiniteTransition(label = "update-status-orbit")
            // One full turn every 980ms; LinearEasing keeps the speed constant across the wrap
            // from 360 back to 0.
            val angle by transition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(980, easing = LinearEasing),
                ),
                label = "update-status-angle",
            )
            Canvas(
                modifier = Modifier
                    .size(24.dp)
                    .graphicsLayer { rotationZ = angle },
            ) {
                // A faint full ring forms the track. The arc starts at the top (-90°) and sweeps
                // 274°, leaving a gap so that the rotation can be seen.
                drawCircle(
                    color = tint.copy(alpha = 0.16f),
                    style = Stroke(width = 2.5.dp.toPx()),
                )
                drawArc(
                    color = tint,
                    startAngle = -90f,
                    sweepAngle = 274f,
                    useCenter = false,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        } else {
            when (stage) {
                UpdateVisualStage.AVAILABLE -> FutureGlyph(
                    name = "spark",
                    tint = tint,
                    size = 21.dp,
                    description = null,
                )
                UpdateVisualStage.INSTALL_READY,
                UpdateVisualStage.UP_TO_DATE,
                -> FutureGlyph(
                    name = "check",
                    tint = tint,
                    size = 21.dp,
                    description = null,
                )
                UpdateVisualStage.ERROR -> Text(
                    text = "!",
                    color = tint,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Black,
                )
                // READY uses the muted color rather than the stage tint, unlike the other glyphs.
                UpdateVisualStage.READY -> FutureGlyph(
                    name = "download",
                    tint = liquid.muted,
                    size = 20.dp,
                    description = null,
                )
                else -> FutureGlyph(
                    name = "download",
                    tint = tint,
                    size = 20.dp,
                    description = null,
                )
            }
        }
    }
}

/**
 * Draws one action as a button with up to two centered lines. The caller passes the modifier so
 * the same button can fill the width when stacked or take a weighted share in a row.
 */
@Composable
private fun UpdateActionButton(
    action: UpdateAction,
    modifier: Modifier,
) {
    GatherButton(
        onClick = action.onClick,
        modifier = modifier,
        enabled = action.enabled,
        shape = ContinuousCornerShape(15.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 11.dp),
    ) {
        Text(
            text = action.label,
            color = FuturePalette.OnAccent,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows a download's phase title, a percentage or check mark, a progress bar and a detail line.
 * completed depends only on verifiedMessage being non-null, and verifying only on the transfer
 * stage. Wherever both are tested, completed takes precedence.
 */
@Composable
private fun DownloadProgressCard(
    progress: Int,
    transfer: UpdateTransferProgress?,
    verifiedMessage: String? = null,
) {
    val liquid = LocalLiquidSpec.current
    val verifying = transfer?.stage == UpdateTransferProgress.Stage.VERIFYING
    val completed = verifiedMessage != null
    // Low-performance mode counts as reduced motion here, unlike in UpdateSection. Colors then
    // snap and the check mark appears fully drawn.
    val reduceMotion = LocalGlassPrefs.current.reduceMotion || LocalGlassPrefs.current.lowPerformance
    // Remembered, so the check-mark progress survives recompositions while the slot reuses this
    // card across phases.
    val checkProgress = remember { Animatable(0f) }
    // Keyed on completed and reduceMotion. Leaving the completed state resets the mark to 0 so a
    // later completion draws it again. Turning reduced motion on mid-animation relaunches the
    // effect, which cancels the running animation and snaps to done.
    LaunchedEffect(completed, reduceMotion) {
        if (!completed) {
            checkProgress.snapTo(0f)
        } else if (reduceMotion) {
            checkProgress.snapTo(1f)
        } else {
            // With damping 0.78 the spring can overshoot past 1, so the canvas clamps the value
            // when drawing.
            checkProgress.animateTo(
                targetValue = 1f,
                animationSpec = spring(
                    dampingRatio = 0.78f,
                    stiffness = 600f,
                ),
            )
        }
    }
    // The bar is full while verifying or completed. Otherwise transfer.percent takes priority over
    // progress: a null percent with progress 57 gives 0.57, and a value of 130 is clamped to 1.
    val actualFraction = when {
        verifying || completed -> 1f
        else -> (transfer?.percent ?: progress) / 100f
    }.coerceIn(0f, 1f)
    // These three colors share the 260ms tween, or snap under reduced motion. On completion they
    // move the card, its edge and the bar from violet tones to success tones.
    val cardColor by animateColorAsState(
        targetValue = if (completed) {
            liquid.success.copy(alpha = if (liquid.isLight) 0.055f else 0.085f)
        } else {
            FuturePalette.Panel.copy(alpha = 0.28f)
        },
        animationSpec = if (reduceMotion) snap() else tween(260, easing = FastOutSlowInEasing),
        label = "update-card-surface",
    )
    val edgeColor by animateColorAsState(
        targetValue = if (completed) {
            liquid.success.copy(alpha = 0.26f)
        } else {
            FuturePalette.VioletBright.copy(alpha = 0.26f)
        },
        animationSpec = if (reduceMotion) snap() else tween(260, easing = FastOutSlowInEasing),
        label = "update-card-edge",
    )
    val accentColor by animateColorAsState(
        targetValue = if (completed) liquid.success else FuturePalette.VioletBright,
        animationSpec = if (reduceMotion) snap() else tween(260, easing = FastOutSlowInEasing),
        label = "update-progress-tint",
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 92.dp)
            .clip(ContinuousCornerShape(18.dp))
            .background(cardColor)
            .border(0.8.dp, edgeColor, ContinuousCornerShape(18.dp))
            .testTag("update-download-card")
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The targets 2, 1 and 0 stand for completed, verifying and downloading. The detail
            // line below uses the same encoding, so both must change together.
            AnimatedContent(
                targetState = when {
                    completed -> 2
                    verifying -> 1
                    else -> 0
                },
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    if (reduceMotion) {
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        (
                            fadeIn(tween(140, easing = FastOutSlowInEasing)) +
                                slideInVertically(tween(180, easing = FastOutSlowInEasing)) { it / 5 }
                            ).togetherWith(
                            fadeOut(tween(90, easing = FastOutSlowInEasing)) +
                                slideOutVertically(tween(120, easing = FastOutSlowInEasing)) { -it / 8 },
                        )
                    }
                },
                label = "update-status-copy",
            ) { state ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = when (state) {
                            2 -> appText("验证完成", "Verification complete")
                            1 -> appText("正在验证更新", "Verifying update")
                            else -> appText("正在下载更新", "Downloading update")
                        },
                        color = LocalLiquidSpec.current.text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
            if (completed) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(liquid.success)
                        .testTag("update-completion-mark"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check mark is drawn in two strokes as checkProgress advances.
                    Canvas(modifier = Modifier.size(14.dp)) {
                        // The first stroke covers the first 42% of progress and the second the
                        // remaining 58%. At 0.21 half of the short stroke is drawn; at 0.71 it is
                        // complete and half of the long stroke is drawn, since (0.71 - 0.42) /
                        // 0.58 = 0.5.
                        val progress = checkProgress.value.coerceIn(0f, 1f)
                        val stroke = 2.dp.toPx()
                        // The points are fractions of the canvas size, so the mark scales with the
                        // 14dp canvas.
                        val start = Offset(size.width * 0.12f, size.height * 0.50f)
                        val inflection = Offset(size.width * 0.39f, size.height * 0.76f)
                        val end = Offset(size.width * 0.90f, size.height * 0.20f)
                        val firstProgress = (progress / 0.42f).coerceIn(0f, 1f)
                        val secondProgress = ((progress - 0.42f) / 0.58f).coerceIn(0f, 1f)
                        // Skipping a zero-progress segment keeps its round cap from showing as a
                        // dot before the stroke begins.
                        if (firstProgress > 0f) {
                            drawLine(
                                color = Color.White,
                                start = start,
                                end = Offset(
                                    start.x + (inflection.x - start.x) * firstProgress,
                                    start.y + (inflection.y - start.y) * firstProgress,
                                ),
                                strokeWidth = stroke,
                                cap = StrokeCap.Round,
                            )
                        }
                        if (secondProgress > 0f) {
                            drawLine(
                                color = Color.White,
                                start = inflection,
                                end = Offset(
                                    inflection.x + (end.x - inflection.x) * secondProgress,
                                    inflection.y + (end.y - inflection.y) * secondProgress,
                                ),
                                strokeWidth = stroke,
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                }
            } else {
                // Verifying shows a word. A transfer with a known percent shows that number, and
                // the bare progress is used only when there is no transfer at all. A transfer
                // without a percent shows a word instead of a number.
                Text(
                    text = when {
                        verifying -> appText("校验中", "Verifying")
                        transfer?.percent != null -> "${transfer.percent}%"
                        transfer == null -> "$progress%"
                        else -> appText("下载中", "Downloading")
                    },
                    color = if (verifying) liquid.accentBright else FuturePalette.VioletBright,
                    fontSize = 11.sp,
                )
            }
        }
        // The bar reads actualFraction through a lambda and takes accentColor, so it turns to the
        // success color together with the card.
        GatherLinearProgressIndicator(
            progress = { actualFraction },
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp),
            color = accentColor,
            trackColor = FuturePalette.Panel.copy(alpha = 0.58f),
            6.dp,
        )
        AnimatedContent(
            targetState = when {
                completed -> 2
                verifying -> 1
                else -> 0
            },
            transitionSpec = {
                if (reduceMotion) {
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    (
                        fadeIn(tween(120, easing = FastOutSlowInEasing)) +
                            slideInVertically(tween(160, easing = FastOutSlowInEasing)) { it / 6 }
                        ).togetherWith(
                        fadeOut(tween(80, easing = FastOutSlowInEasing)) +
                            slideOutVertically(tween(110, easing = FastOutSlowInEasing)) { -it / 8 },
                    )
                }
            },
            label = "update-progress-details",
        ) { state ->
            when (state) {
                // State 2 is entered only while verifiedMessage is non-null; the empty fallback
                // satisfies the nullable type.
                2 -> Text(
                    text = verifiedMessage ?: "",
                    color = liquid.muted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                1 -> Text(
                    text = appText(
                        "下载完成 · 正在校验 SHA-256 与 APK 签名",
                        "Download complete · checking SHA-256 and APK signature",
                    ),
                    color = FuturePalette.Muted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                else -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Without a transfer the byte count reads as zero. A known positive total
                    // gives "downloaded / total"; otherwise the total is shown as still being
                    // read.
                    val downloadedBytes = transfer?.downloadedBytes ?: 0L
                    val totalBytes = transfer?.totalBytes
                    Text(
                        text = if (totalBytes != null && totalBytes > 0L) {
                            "${formatUpdateBytes(downloadedBytes)} / ${formatUpdateBytes(totalBytes)}"
                        } else {
                            appText(
                                "已下载 ${formatUpdateBytes(downloadedBytes)} · 正在读取总大小",
                                "Downloaded ${formatUpdateBytes(downloadedBytes)} · checking total size",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        color = FuturePalette.Muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Speed appears only when positive, and time left only when the transfer
                    // provides it. The English text formats the time with formatEnglishDuration
                    // and the Chinese text with formatUpdateDuration.
                    if (transfer != null && transfer.bytesPerSecond > 0L) {
                        Text(
                            text = "${formatUpdateBytes(transfer.bytesPerSecond)}/s",
                            color = FuturePalette.Muted,
                            fontSize = 11.sp,
                        )
                    }
                    transfer?.secondsRemaining?.let { seconds ->
                        Text(
                            text = appText(
                                "预计剩余 ${formatUpdateDuration(seconds)}",
                                "Estimated remaining: ${formatEnglishDuration(seconds)}",
                            ),
                            color = FuturePalette.Muted,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 0 or any negative value gives "1 sec" through coerceAtLeast, 125 gives "2 min 5 sec", and 3725
 * gives "1 hr 2 min", dropping seconds once the value reaches an hour.
 */
private fun formatEnglishDuration(seconds: Long): String = when {
    seconds < 60L -> "${seconds.coerceAtLeast(1L)} sec"
    seconds < 3_600L -> "${seconds / 60L} min ${seconds % 60L} sec"
    else -> "${seconds / 3_600L} hr ${(seconds % 3_600L) / 60L} min"
}

@Composable
private fun StatusMessage(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}

/**
 * Draws the stage pill with a tinted fill at 0.12 alpha and a border at 0.28 alpha of the same
 * color, behind full-strength text.
 */
@Composable
private fun StatusPill(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(ContinuousCornerShape(100.dp))
            .background(color.copy(alpha = 0.12f))
            .border(0.7.dp, color.copy(alpha = 0.28f), ContinuousCornerShape(100.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

/**
 * Picks the slot phase and copies every input into UpdateSlotState, so the slot content reads only
 * from its own target state. AnimatedContent draws outgoing content with the state it was given,
 * so during a transition the old content keeps showing its old values.
 */
private fun updateSlotState(
    result: UpdateCheckResult?,
    checking: Boolean,
    progress: Int?,
    transfer: UpdateTransferProgress?,
    message: String?,
): UpdateSlotState {
    // Messages that mention a failure are treated as errors.
    val isFailure = message?.lowercase()?.let { text ->
        listOf("失败", "错误", "不可用", "failed", "error", "unavailable", "unable").any(text::contains)
    } == true
    return UpdateSlotState(
        phase = when {
            // The first three branches match UpdateSection's stage order. After checking, failure
            // results come first and then a failure-worded message. A message such as "Install
            // failed" therefore turns an Available or UpToDate result into ERROR, but it cannot
            // interrupt a download or a check.
            progress != null && transfer?.stage == UpdateTransferProgress.Stage.VERIFYING -> UpdateSlotPhase.VERIFYING
            progress != null && progress >= 100 && transfer == null -> UpdateSlotPhase.VERIFIED
            progress != null -> UpdateSlotPhase.DOWNLOADING
            checking -> UpdateSlotPhase.CHECKING
            result is UpdateCheckResult.Failed -> UpdateSlotPhase.ERROR
            result is UpdateCheckResult.InvalidMetadata -> UpdateSlotPhase.ERROR
            result is UpdateCheckResult.NoInstallableApk -> UpdateSlotPhase.ERROR
            isFailure -> UpdateSlotPhase.ERROR
            result is UpdateCheckResult.Available -> UpdateSlotPhase.RELEASE
            // Up to date leaves the slot empty. A null result with no failure message shows the
            // guide text.
            result is UpdateCheckResult.UpToDate -> UpdateSlotPhase.EMPTY
            else -> UpdateSlotPhase.GUIDE
        },
        result = result,
        checking = checking,
        message = message,
        progress = progress,
        transfer = transfer,
    )
}
