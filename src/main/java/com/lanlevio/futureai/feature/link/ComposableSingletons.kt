/*
 * Holds fixed composable lambdas for the link screen's buttons and dialogs. Each one renders a
 * single Text whose string comes from appText, which is given a Chinese and an English version.
 * Lambdas typed RowScope.() -> Unit match the content slot of Material 3 buttons, while plain ()
 * -> Unit ones fit slots such as an AlertDialog title or text. Because they live in an object,
 * callers get the same lambda instance on every recomposition instead of new ones. Entries with no
 * fontSize or color take them from the surrounding text style.
 */
package com.lanlevio.futureai.feature.link

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.theme.appText

// Button labels and dialog texts shared by the link screen.
internal object ComposableSingletons {
    /**
     * Set at 12sp, as is clearInboxButtonLabel, which is one step larger than the 11sp used by
     * most row action labels below.
     */
    internal val stopButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("结束", "Stop"),
            fontSize = 12.sp
        )
    }

    internal val copyAddressButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("复制地址", "Copy address"),
            fontSize = 11.sp
        )
    }

    internal val copyButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("复制", "Copy"),
            fontSize = 11.sp
        )
    }

    /**
     * SemiBold weight with an inherited size marks this as the main action rather than a compact
     * row button.
     */
    internal val startConnectionButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("开启互联", "Start connection"),
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val clearButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("清空", "Clear"),
            fontSize = 11.sp
        )
    }

    internal val removeButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("移除", "Remove"),
            fontSize = 11.sp
        )
    }

    internal val saveAsButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("另存为", "Save as"),
            fontSize = 11.sp
        )
    }

    /**
     * Same text as the dialog's confirmDeleteInboxFileButtonLabel, but drawn at 11sp in the
     * theme's error color for inline use.
     */
    internal val deleteButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("删除", "Delete"),
            color = MaterialTheme.colorScheme.error,
            fontSize = 11.sp
        )
    }

    /**
     * The leading symbol and two spaces are part of both language strings, so each version shows
     * them.
     */
    internal val addSharedFilesButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("\uff0b  添加共享文件", "\uff0b  Add shared files"),
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val doneButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(appText("完成", "Done"))
    }

    /**
     * Has no RowScope receiver, so it cannot be passed to a button content slot; the 19sp size
     * sets it apart as a heading.
     */
    internal val linkSettingsTitle: @Composable
    () -> Unit = {
        Text(
            text = appText("互联设置", "Link settings"),
            fontSize = 19.sp
        )
    }

    /**
     * Differs from removeButtonLabel only by the error color, which flags removing a shared file
     * as destructive.
     */
    internal val removeSharedFileButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("移除", "Remove"),
            color = MaterialTheme.colorScheme.error,
            fontSize = 11.sp
        )
    }

    internal val clearInboxButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(
            text = appText("清空收件箱", "Clear inbox"),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }

    /**
     * With keepConnectedButtonLabel, endConnectionTitle and endConnectionMessage, forms the
     * confirmation shown before a connection is ended.
     */
    internal val endAndLeaveButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(appText("结束并离开", "End and leave"))
    }

    internal val keepConnectedButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(appText("继续互联", "Keep connected"))
    }

    internal val endConnectionTitle: @Composable
    () -> Unit = {
        Text(appText("结束本次互联？", "End this connection?"))
    }

    internal val endConnectionMessage: @Composable
    () -> Unit = {
        Text(
            appText(
                "离开后电脑将无法继续传输，未完成的文件需要重新发送。",
                "Your PC will no longer be able to transfer files. Incomplete transfers must be sent again."
            )
        )
    }

    /**
     * These confirm and cancel labels set no size or color, so they follow the text style of the
     * button they sit in. They pair with clearInboxTitle and clearInboxMessage.
     */
    internal val confirmClearInboxButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(appText("清空", "Clear"))
    }

    internal val cancelClearInboxButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(appText("取消", "Cancel"))
    }

    internal val clearInboxTitle: @Composable
    () -> Unit = {
        Text(appText("清空收件箱？", "Clear inbox?"))
    }

    internal val clearInboxMessage: @Composable
    () -> Unit = {
        Text(
            appText(
                "将删除应用收件箱内的文件，已经另存的副本不受影响。",
                "Files in the app inbox will be deleted. Copies saved elsewhere are not affected."
            )
        )
    }

    /**
     * Belongs to the delete-inbox-file dialog, together with the cancel label,
     * deleteInboxFileTitle and deleteInboxFileMessage.
     */
    internal val confirmDeleteInboxFileButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(appText("删除", "Delete"))
    }

    internal val cancelDeleteInboxFileButtonLabel: @Composable
    RowScope.() -> Unit = {
        Text(appText("取消", "Cancel"))
    }

    internal val deleteInboxFileTitle: @Composable
    () -> Unit = {
        Text(appText("删除收件箱文件？", "Delete inbox file?"))
    }

    internal val deleteInboxFileMessage: @Composable
    () -> Unit = {
        Text(appText("已经另存到其他位置的副本会保留。", "Copies already saved elsewhere will be kept."))
    }
}
