/*
 * Holds fixed composable slot contents for the chat screen: glyphs, button labels, menu texts, and
 * dialog titles and messages. Each value is a lambda created once in an object, so every caller
 * reuses the same instance rather than building a new one. Lambdas with a RowScope receiver fit
 * button content slots, the LazyItemScope one fits a lazy list item, and the rest take no
 * receiver. Entries that call appText pass a Chinese and an English text; the others carry Chinese
 * text only.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

// Static slot contents (icons, labels, button texts) used by the chat screen.
internal object ComposableSingletons {
  /**
   * Toolbar-size glyphs: 23 dp here and 22 dp for the edit glyph below, both drawn without a tint
   * argument.
   */
  internal val menuGlyph: @Composable () -> Unit = {
    FutureGlyph("menu", size = 23.dp)
  }

  internal val editGlyph: @Composable () -> Unit = {
    FutureGlyph("edit", size = 22.dp)
  }

  /**
   * A plus glyph, a 5 dp gap and the label, all in violetBright so the glyph and the text match.
   */
  internal val newChatButtonContent: @Composable RowScope.() -> Unit = {
    FutureGlyph("plus", tint = FuturePalette.violetBright, size = 18.dp)
    Spacer(Modifier.width(5.dp))
    Text("新建", color = FuturePalette.violetBright)
  }

  /**
   * Compact 11 sp labels share one size. Clear uses violetBright, share and export use cyan, and
   * delete uses the danger colour.
   */
  internal val clearAllButtonContent: @Composable RowScope.() -> Unit = {
    Text("清空", color = FuturePalette.violetBright, fontSize = 11.sp)
  }

  internal val shareSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Text("分享", color = FuturePalette.cyan, fontSize = 11.sp)
  }

  internal val exportSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Text("导出", color = FuturePalette.cyan, fontSize = 11.sp)
  }

  internal val deleteSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Text("删除所选", color = FuturePalette.danger, fontSize = 11.sp)
  }

  /**
   * Save and cancel for an edit: cyan for the confirming label, muted for the dismissing one.
   */
  internal val saveEditButtonContent: @Composable RowScope.() -> Unit = {
    Text("保存", color = FuturePalette.cyan, fontSize = 11.sp)
  }

  internal val cancelEditButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消", color = FuturePalette.muted, fontSize = 11.sp)
  }

  /**
   * Per-session row icons are smaller (17 dp) than the toolbar glyphs; edit is muted and delete
   * uses the danger colour.
   */
  internal val sessionEditGlyph: @Composable () -> Unit = {
    FutureGlyph("edit", tint = FuturePalette.muted, size = 17.dp)
  }

  internal val sessionDeleteGlyph: @Composable () -> Unit = {
    FutureGlyph("delete", tint = FuturePalette.danger, size = 17.dp)
  }

  internal val doneButtonContent: @Composable RowScope.() -> Unit = {
    Text("完成", color = FuturePalette.violetBright)
  }

  /**
   * Both delete confirmations use the same danger-coloured confirm label and a plain cancel label.
   * Only their titles differ: one asks about the selected sessions and the other about a single
   * session.
   */
  internal val confirmDeleteSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Text("删除", color = FuturePalette.danger)
  }

  internal val cancelDeleteSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val deleteSelectedSessionsTitle: @Composable () -> Unit = {
    Text("删除所选会话？")
  }

  internal val confirmDeleteSessionButtonContent: @Composable RowScope.() -> Unit = {
    Text("删除", color = FuturePalette.danger)
  }

  internal val cancelDeleteSessionButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val deleteSessionTitle: @Composable () -> Unit = {
    Text("删除这个会话？")
  }

  /**
   * Pieces of the prompt template panel: the overflow button, the import and export menu texts,
   * and the add and close buttons.
   */
  internal val morePromptActionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("更多", color = FuturePalette.muted)
  }

  internal val importPromptsMenuText: @Composable () -> Unit = {
    Text("导入提示词")
  }

  internal val exportCustomPromptsMenuText: @Composable () -> Unit = {
    Text("导出自定义提示词")
  }

  internal val addCustomTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Text("＋ 自定义", color = FuturePalette.violetBright)
  }

  internal val closeTemplatesButtonContent: @Composable RowScope.() -> Unit = {
    Text("关闭", color = FuturePalette.muted)
  }

  /**
   * Removing a custom template follows the same danger-coloured confirm pattern as deleting a
   * session.
   */
  internal val confirmDeleteTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Text("删除", color = FuturePalette.danger)
  }

  internal val cancelDeleteTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val deleteCustomTemplateTitle: @Composable () -> Unit = {
    Text("删除自定义模板？")
  }

  internal val editTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Text("编辑", color = FuturePalette.violetBright, fontSize = 11.sp)
  }

  internal val deleteTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Text("删除", color = FuturePalette.danger, fontSize = 11.sp)
  }

  internal val saveTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Text("保存", color = FuturePalette.violetBright)
  }

  internal val cancelTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消", color = FuturePalette.muted)
  }

  /**
   * These instruction editor labels pass no colour, so they take the surrounding content colour.
   */
  internal val saveInstructionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("保存")
  }

  internal val clearInstructionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("清空")
  }

  internal val cancelInstructionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val sessionInstructionsTitle: @Composable () -> Unit = {
    Text("本会话指令")
  }

  /**
   * Overwrite and append are small cyan labels; the template library button uses the same cyan at
   * the default size.
   */
  internal val overwriteInstructionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("覆盖", color = FuturePalette.cyan, fontSize = 11.sp)
  }

  internal val appendInstructionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("追加", color = FuturePalette.cyan, fontSize = 11.sp)
  }

  internal val openTemplateLibraryButtonContent: @Composable RowScope.() -> Unit = {
    Text("打开模板库", color = FuturePalette.cyan)
  }

  internal val instructionsLabel: @Composable () -> Unit = {
    Text("指令")
  }

  /**
   * From here on, most labels go through appText with a Chinese and an English text.
   */
  internal val closePanelButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("关闭", "Close"), color = FuturePalette.muted)
  }

  internal val openBookmarkButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("定位", "Open"), fontSize = 11.sp)
  }

  internal val removeBookmarkButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("取消收藏", "Remove"), color = FuturePalette.muted, fontSize = 11.sp)
  }

  internal val shareFilteredResultsButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("分享筛选结果", "Share filtered results"), color = FuturePalette.violetBright)
  }

  /**
   * A 1 dp tall spacer given as a lazy list item.
   */
  internal val messageListBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(1.dp))
  }

  internal val addToMemoryMenuText: @Composable () -> Unit = {
    Text(appText("加入长期记忆", "Add to memory"))
  }

  internal val shareMessageMenuText: @Composable () -> Unit = {
    Text(appText("分享", "Share"))
  }

  internal val branchFromHereMenuText: @Composable () -> Unit = {
    Text(appText("从此处创建分支", "Branch from here"))
  }

  internal val editAndResendMenuText: @Composable () -> Unit = {
    Text(appText("编辑并重新发送", "Edit and resend"))
  }

  /**
   * The two retry labels differ: the first is plain and bilingual, the second is 11 sp cyan text
   * in Chinese only.
   */
  internal val retryMessageButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("重试", "Retry"))
  }

  internal val retryErrorButtonContent: @Composable RowScope.() -> Unit = {
    Text("重试", color = FuturePalette.cyan, fontSize = 11.sp)
  }

  internal val dismissErrorButtonContent: @Composable RowScope.() -> Unit = {
    Text("知道了", color = FuturePalette.violetBright, fontSize = 11.sp)
  }

  /**
   * A bare × character in the muted colour.
   */
  internal val dismissCrossButtonContent: @Composable RowScope.() -> Unit = {
    Text("×", color = FuturePalette.muted)
  }

  internal val confirmClearDraftButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("清空", "Clear"), color = FuturePalette.danger)
  }

  internal val cancelClearDraftButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("取消", "Cancel"))
  }

  /**
   * Title and body of the clear-draft confirmation; the body states that only the text is cleared
   * and the attachments stay.
   */
  internal val clearDraftTitle: @Composable () -> Unit = {
    Text(appText("清空文字草稿？", "Clear draft text?"))
  }

  internal val clearDraftMessage: @Composable () -> Unit = {
    Text(appText("只会清空输入文字；已选择的附件会保留。", "Only the draft text will be cleared. Attachments will remain."))
  }

  internal val closeSearchGlyph: @Composable () -> Unit = {
    FutureGlyph("close", size = 19.dp)
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(appText("搜索对话、消息与草稿", "Search chats, messages and drafts"), fontSize = 12.sp, maxLines = 1)
  }

  internal val searchGlyph: @Composable () -> Unit = {
    FutureGlyph("search", size = 17.dp)
  }

  internal val clearSearchLabel: @Composable () -> Unit = {
    Text("×", fontSize = 20.sp)
  }

  /**
   * Conversation menu texts and the rename dialog; the rename menu item and the dialog title show
   * the same words.
   */
  internal val renameChatMenuText: @Composable () -> Unit = {
    Text(appText("重命名对话", "Rename chat"))
  }

  internal val exportChatMenuText: @Composable () -> Unit = {
    Text(appText("导出对话", "Export chat"))
  }

  internal val duplicateChatMenuText: @Composable () -> Unit = {
    Text(appText("复制并继续", "Duplicate and continue"))
  }

  internal val archiveChatMenuText: @Composable () -> Unit = {
    Text(appText("归档对话", "Archive chat"))
  }

  internal val saveChatNameButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("保存名称", "Save"))
  }

  internal val cancelRenameButtonContent: @Composable RowScope.() -> Unit = {
    Text(appText("取消", "Cancel"))
  }

  internal val renameChatDialogTitle: @Composable () -> Unit = {
    Text(appText("重命名对话", "Rename chat"))
  }

  internal val chatNameLabel: @Composable () -> Unit = {
    Text(appText("对话名称", "Chat name"))
  }
}
