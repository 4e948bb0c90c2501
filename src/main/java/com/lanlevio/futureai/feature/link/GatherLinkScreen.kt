/*
 * Shows the page for a link session with a computer on the local network. The UI reads the
 * session's state flow, and actions go through the session or suspend helpers launched in this
 * composition's scope. Two document launchers handle files: one picks files to share, and the
 * other saves a received file to a user-chosen location. The file being saved is remembered in
 * `savingFileId` between the row's request and the picker's result. A pending inbox deletion lives
 * in `deleteId` and is confirmed in a dialog. Two disposable effects are tied to the session: one
 * is built from the session when the page leaves composition, and one keeps the screen on while
 * the link is active. Both back paths ask before leaving while the link is active.
 */
package com.lanlevio.futureai.feature.link

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.LinkDiscoveryStatus
import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText
import kotlinx.coroutines.launch

/**
 * The link page: starts and stops the link with a computer on the local network, shows the address
 * to open there and the discovery status, the files shared with the computer and the inbox of
 * files it sent. Leaving while the link runs asks first, and leaving the page stops the session.
 * The screen stays on while the link runs.
 */
@Composable
fun GatherLinkScreen(
    session: GatherLinkSession,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spec = LocalLiquidSpec.current
    // Text colours come from the theme spec, and the surface and edge colours come from the fixed
    // palette.
    val colors = LinkColors(
        text = spec.text,
        muted = spec.muted,
        surface = FuturePalette.PanelSoft,
        edge = FuturePalette.Edge,
    )
    // The `State` object itself is kept as well as its current value. It is handed to suspend
    // helpers so they can read the latest link state after they resume, whereas `state` is this
    // composition's snapshot.
    val linkState = session.state.collectAsState()
    val state = linkState.value
    val active = state.isActive()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    // These are kept as `MutableState` objects rather than delegated vars, so file rows can set
    // them directly. `savingFileId` says which file the save picker is for, and `deleteId` says
    // which inbox file is awaiting delete confirmation.
    val savingFileId = remember { mutableStateOf<String?>(null) }
    val deleteId = remember { mutableStateOf<String?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmClearInbox by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // Opening multiple documents returns an empty list when the picker is cancelled, so nothing is
    // launched in that case.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { setPickedFiles(session, uris, linkState) }
    }
    // The pending id is cleared before the result is checked, so a cancelled save (a null uri)
    // still clears it and a later save cannot reuse a stale id.
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val id = savingFileId.value
        savingFileId.value = null
        if (uri != null && id != null) scope.launch { saveReceivedFile(session, id, uri) }
    }

    // Keyed on the session. The dispose result is built by `StopSessionOnDispose` and runs when
    // the page leaves composition or a different session is passed.
    DisposableEffect(session) { StopSessionOnDispose(session) }
    // Keyed on `active`, so starting or stopping the link disposes this effect and runs it again.
    // The previous `keepScreenOn` value is read before it is changed and handed to the dispose
    // result.
    DisposableEffect(view, active) {
        val previous = view.keepScreenOn
        if (active) view.keepScreenOn = true
        KeepScreenOnDispose(view, previous)
    }
    // The header's back action asks for confirmation only while the link is active; otherwise it
    // leaves at once.
    val leave: () -> Unit = { if (active) confirmLeave = true else onBack() }
    // The back handler is enabled only while the link is active, so when idle the system back goes
    // to whatever handles it outside this screen.
    BackHandler(enabled = active) { confirmLeave = true }
    // Reads the address from this composition's snapshot and does nothing when it is null.
    val copyAddress: () -> Unit = { state.address?.let { copyLinkAddress(context, it) } }

    // The background scene follows the user's reduce-motion preference.
    LinkGlassScene(
        reducedMotion = LocalGlassPrefs.current.reduceMotion,
        modifier = modifier.systemBarsPadding(),
    ) {
        Column(Modifier.fillMaxSize()) {
            GatherPageHeader(
                title = appText("互联", "Link"),
                subtitle = appText("与局域网中的电脑互传文件", "Share files with a computer on your network"),
                onBack = leave,
                actions = {
                    GatherTextButton(onClick = { showSettings = true }) {
                        Text(appText("设置", "Settings"), color = spec.muted, fontSize = 11.sp)
                    }
                },
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The active state shows the address, the discovery status and the copy and stop
                // buttons. The idle state shows an explanation and a start button.
                item {
                    LinkSurface(colors) {
                        if (active) {
                            Text(appText("在电脑上打开此地址", "Open this address on your computer"), color = colors.muted, fontSize = 11.sp)
                            // An active session may still have no address, in which case an empty
                            // line is shown.
                            Text(state.address.orEmpty(), color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Text(discoveryStatusText(state.discoveryStatus), color = colors.muted, fontSize = 11.sp)
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                LiquidButton(onClick = { copyAddress() }) {
                                    ComposableSingletons.copyAddressButtonLabel(this)
                                }
                                // Stopping from this card asks nothing. Only leaving the page
                                // while active opens a confirmation.
                                LiquidButton(onClick = { session.stop() }) {
                                    ComposableSingletons.stopButtonLabel(this)
                                }
                            }
                        } else {
                            Text(
                                appText(
                                    "开启后，同一网络中的电脑可以取走共享文件，并把文件发送到收件箱。",
                                    "Once started, a computer on the same network can fetch the shared files and send files to the inbox.",
                                ),
                                color = colors.muted,
                                fontSize = 12.sp,
                            )
                            // Starting goes through a suspend helper in the composition scope. The
                            // card switches once the collected state reports active.
                            LiquidButton(
                                onClick = { scope.launch { startGatherSession(session) } },
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            ) {
                                ComposableSingletons.startConnectionButtonLabel(this)
                            }
                        }
                    }
                }
                // When both an error and a message are set, the error wins and is shown in the
                // danger colour. A message alone is shown muted.
                val notice = state.error ?: state.message
                if (notice != null) {
                    item {
                        Text(notice, color = if (state.error != null) spec.danger else colors.muted, fontSize = 11.sp)
                    }
                }
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The count is shown against 100.
                        Text(
                            appText("共享文件", "Shared files") + " · ${state.sharedFiles.size}/100",
                            modifier = Modifier.weight(1f),
                            color = colors.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (state.sharedFiles.isNotEmpty()) {
                            // Clearing shared files asks nothing, unlike clearing the inbox.
                            GatherTextButton(onClick = { scope.launch { clearSharedFiles(session) } }) {
                                ComposableSingletons.clearButtonLabel(this)
                            }
                        }
                    }
                }
                item {
                    LiquidButton(onClick = { pickFiles.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                        ComposableSingletons.addSharedFilesButtonLabel(this)
                    }
                }
                // Items are keyed by file id so each row stays attached to its file as the list
                // changes.
                items(state.sharedFiles, key = { it.id }) { file ->
                    SharedFileItem(file, colors, scope, session, linkState)
                }
                item {
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            appText("收件箱", "Inbox") + " · ${state.receivedFiles.size}",
                            modifier = Modifier.weight(1f),
                            color = colors.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (state.receivedFiles.isNotEmpty()) {
                            GatherTextButton(onClick = { confirmClearInbox = true }) {
                                ComposableSingletons.clearInboxButtonLabel(this)
                            }
                        }
                    }
                }
                // The placeholder appears only when the inbox is empty. The keyed items below then
                // add nothing.
                if (state.receivedFiles.isEmpty()) {
                    item {
                        Text(
                            appText("电脑发送的文件会出现在这里。", "Files your computer sends appear here."),
                            color = colors.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Each row is given the save launcher and the two shared state holders. It sets
                // `savingFileId` before launching the save picker and sets `deleteId` to ask for
                // deletion.
                items(state.receivedFiles, key = { it.id }) { file ->
                    ReceivedFileItem(file, colors, saveFile, savingFileId, deleteId)
                }
            }
        }
    }

    // Confirming stops the session before calling `onBack`. Dismissing keeps the link and stays on
    // the page.
    if (confirmLeave) {
        GatherAlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                GatherTextButton(
                    onClick = {
                        confirmLeave = false
                        session.stop()
                        onBack()
                    },
                ) { ComposableSingletons.endAndLeaveButtonLabel(this) }
            },
            dismissButton = {
                GatherTextButton(onClick = { confirmLeave = false }) {
                    ComposableSingletons.keepConnectedButtonLabel(this)
                }
            },
            title = ComposableSingletons.endConnectionTitle,
            text = ComposableSingletons.endConnectionMessage,
        )
    }
    // The inbox is cleared only after this confirmation. The helper receives the state holder so
    // it can see the current list when it runs.
    if (confirmClearInbox) {
        GatherAlertDialog(
            onDismissRequest = { confirmClearInbox = false },
            confirmButton = {
                GatherTextButton(
                    onClick = {
                        confirmClearInbox = false
                        scope.launch { deleteAllReceivedFiles(linkState, session) }
                    },
                ) { ComposableSingletons.confirmClearInboxButtonLabel(this) }
            },
            dismissButton = {
                GatherTextButton(onClick = { confirmClearInbox = false }) {
                    ComposableSingletons.cancelClearInboxButtonLabel(this)
                }
            },
            title = ComposableSingletons.clearInboxTitle,
            text = ComposableSingletons.clearInboxMessage,
        )
    }
    // The dialog shows while a deletion is pending. The id is captured by `let`, so the launched
    // removal still has it after `deleteId` is reset to null.
    deleteId.value?.let { id ->
        GatherAlertDialog(
            onDismissRequest = { deleteId.value = null },
            confirmButton = {
                GatherTextButton(
                    onClick = {
                        deleteId.value = null
                        scope.launch { removeReceivedFile(session, id) }
                    },
                ) { ComposableSingletons.confirmDeleteInboxFileButtonLabel(this) }
            },
            dismissButton = {
                GatherTextButton(onClick = { deleteId.value = null }) {
                    ComposableSingletons.cancelDeleteInboxFileButtonLabel(this)
                }
            },
            title = ComposableSingletons.deleteInboxFileTitle,
            text = ComposableSingletons.deleteInboxFileMessage,
        )
    }
    // The settings dialog only shows and copies the address and lists computers that have
    // connected. Its single button just closes it.
    if (showSettings) {
        GatherAlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                GatherTextButton(onClick = { showSettings = false }) {
                    ComposableSingletons.doneButtonLabel(this)
                }
            },
            title = ComposableSingletons.linkSettingsTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The address row appears only while the state has an address.
                    state.address?.let { address ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(address, modifier = Modifier.weight(1f), color = colors.text, fontSize = 12.sp)
                            GatherTextButton(onClick = { copyLinkAddress(context, address) }) {
                                ComposableSingletons.copyButtonLabel(this)
                            }
                        }
                    }
                    Text(appText("连接过的电脑", "Computers that connected"), color = colors.muted, fontSize = 11.sp)
                    if (state.trustedComputers.isEmpty()) {
                        Text(appText("还没有电脑连接过。", "No computer has connected yet."), color = colors.muted, fontSize = 12.sp)
                    }
                    state.trustedComputers.forEach { computer ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(computer.name, color = colors.text, fontSize = 13.sp)
                                // A last-seen time of zero or less is treated as unknown and not
                                // shown.
                                if (computer.lastSeenMs > 0L) {
                                    Text(formatReceivedAt(computer.lastSeenMs), color = colors.muted, fontSize = 11.sp)
                                }
                            }
                            // Trusted computers are removed by name, launched in the composition
                            // scope.
                            GatherTextButton(onClick = { scope.launch { session.removeTrustedComputer(computer.name) } }) {
                                ComposableSingletons.removeButtonLabel(this)
                            }
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun discoveryStatusText(status: LinkDiscoveryStatus): String = when (status) {
    // This line is shown only while the link is active, so OFF reads as discovery still starting.
    LinkDiscoveryStatus.OFF -> appText("正在开启发现…", "Starting discovery…")
    LinkDiscoveryStatus.LISTENING -> appText("电脑可以在本网络中发现本机。", "Computers on this network can find this phone.")
    LinkDiscoveryStatus.ANSWERED -> appText("已应答电脑的查找。", "Answered a computer looking for this phone.")
    LinkDiscoveryStatus.UNAVAILABLE -> appText("发现不可用，请在电脑上输入地址。", "Discovery unavailable; enter the address on the computer.")
}

/** Puts the link address on the clipboard. */
private fun copyLinkAddress(context: Context, address: String) {
    // Returns quietly if no clipboard service is available.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    // The clip's label is fixed, and its content is the address as plain text.
    clipboard.setPrimaryClip(ClipData.newPlainText("link address", address))
}
