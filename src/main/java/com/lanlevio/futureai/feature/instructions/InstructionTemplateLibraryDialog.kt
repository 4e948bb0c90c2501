/*
 * Shows a dialog that lists stored system-instruction templates, filters and sorts them, and also
 * serves as the form for creating or editing one. Every change to stored data goes through the
 * caller's callbacks: onSave and onDelete report success as a Boolean, onImport returns a message,
 * and onExport receives text built by SystemInstructionLibraryStore.exportPortable. The form state
 * is remembered locally, and editingId decides whether saving creates a template or overwrites an
 * existing one. Applying a template from a row calls onApply and then onDismiss, so it always
 * closes the dialog.
 */
package com.lanlevio.futureai.feature.instructions

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.data.chat.SystemInstructionLibraryStore
import com.lanlevio.futureai.domain.chat.SystemInstructionTemplate
import com.lanlevio.futureai.ui.components.GatherAlertDialog
import com.lanlevio.futureai.ui.components.GatherOutlinedTextField
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.components.dialogAction
import com.lanlevio.futureai.ui.theme.FuturePalette

import java.util.UUID

@Composable
fun InstructionTemplateLibraryDialog(
    templates: List<SystemInstructionTemplate>, initialInstruction: String = "",
    onApply: (String, Boolean) -> Unit, onSave: (SystemInstructionTemplate) -> Boolean,
    onDelete: (String) -> Boolean, onImport: (String) -> String, onExport: (String) -> Unit, onDismiss: () -> Unit,
) {
    var title by remember { mutableStateOf("") }
    // The starting text is cut to 10,000 characters, the same cap the editor field and the counter
    // at the bottom use.
    var instruction by remember { mutableStateOf(initialInstruction.take(10_000)) }
    var category by remember { mutableStateOf("通用") }
    // Null means create mode. When set, saving reuses this id so that onSave replaces the template
    // with that id.
    var editingId by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // "全部" and "收藏" are fixed filter values checked before exact category equality, so a user
    // category with either name only ever selects by those rules.
    var selectedCategory by remember { mutableStateOf("全部") }
    // Shows failed save or delete messages, and also whatever string onImport returns, whether it
    // reports success or failure.
    var error by remember { mutableStateOf<String?>(null) }
    var importText by remember { mutableStateOf("") }
    var showImport by remember { mutableStateOf(false) }
    // Save is enabled only when title and instruction are non-blank, while category may be blank.
    // The saved template takes isFavorite from the library entry with the same id, so editing
    // keeps a star. A fresh UUID matches no entry, so new templates start unfavorited.
    GatherAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GatherTextButton(
                enabled = title.isNotBlank() && instruction.isNotBlank(),
                onClick = {
                    val id = editingId ?: UUID.randomUUID().toString()
                    if (onSave(SystemInstructionTemplate(id, title, instruction, category, templates.firstOrNull { it.id == id }?.isFavorite == true))) {
                        // The form resets only when onSave returns true. On false it stays filled
                        // so the user can retry.
                        title = ""; instruction = ""; category = "通用"; editingId = null; error = null
                    } else error = "保存失败或模板数量已达上限"
                },
            ) { Text(if (editingId == null) "保存模板" else "保存修改") }
        },
        dismissButton = { Row { if (editingId != null) GatherTextButton(onClick = { editingId = null; title = ""; instruction = ""; category = "通用"; error = null }) { Text("新建") }; GatherTextButton(onClick = onDismiss) { Text("关闭") } } },
        title = { Text("指令模板库") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("模板保存在本机加密存储中。", color = FuturePalette.Muted, fontSize = 11.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    GatherTextButton({ showImport = true }) { Text("导入模板") }
                    // Export always covers the full template list, not the filtered view below.
                    GatherTextButton({ if (templates.isNotEmpty()) onExport(SystemInstructionLibraryStore.exportPortable(templates)) }, enabled = templates.isNotEmpty()) { Text("导出当前列表") }
                }
                // Fixed filters first, then every category present in the library
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    // Categories are de-duplicated and sorted after the two fixed chips. For
                    // example, categories b, a, b produce 全部, 收藏, a, b.
                    listOf("全部", "收藏").plus(templates.map { it.category }.distinct().sorted()).forEach { value ->
                        GatherTextButton({ selectedCategory = value }) { Text(if (selectedCategory == value) "• $value" else value, color = if (selectedCategory == value) FuturePalette.Cyan else FuturePalette.Muted, fontSize = 11.sp) }
                    }
                }
                if (showImport) {
                    // Pasted import text is capped at 1,000,000 characters.
                    GatherOutlinedTextField(importText, { importText = it.take(1_000_000) }, modifier = Modifier.fillMaxWidth(), label = { Text("粘贴导入内容") }, maxLines = 4, minLines = 2)
                    GatherTextButton(enabled = importText.isNotBlank(), onClick = { error = onImport(importText) }) { Text("导入") }
                }
                // Search appears only when there are more than four templates. While it is hidden,
                // the filter ignores any query text left over, for instance after deletions bring
                // the count down to four. Matches are ordered favorites first, then by category,
                // then by title.
                val searchShown = templates.size > 4
                if (searchShown) GatherOutlinedTextField(query, { query = it }, label = { Text("搜索") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // "全部" passes every template and "收藏" passes favorites. Any other value must equal
                // the category exactly, and the query then narrows by title, instruction or
                // category, ignoring case, while the search field shows.
                templates.filter {
                    (selectedCategory == "全部" || (selectedCategory == "收藏" && it.isFavorite) || it.category == selectedCategory) &&
                        (!searchShown || query.isBlank() || it.title.contains(query, true) || it.instruction.contains(query, true) || it.category.contains(query, true))
                }.sortedWith(compareByDescending<SystemInstructionTemplate> { it.isFavorite }.thenBy { it.category }.thenBy { it.title }).forEach { template ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The star saves a copy with isFavorite flipped through the same onSave,
                        // and its Boolean result is not checked here.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text("${template.title} · ${template.category}", color = FuturePalette.Text, fontSize = 12.sp, modifier = Modifier.weight(1f)); GatherTextButton({ onSave(template.copy(isFavorite = !template.isFavorite)) }) { Text(if (template.isFavorite) "★" else "☆", color = FuturePalette.Cyan) } }
                        Text(template.instruction, color = FuturePalette.Muted, fontSize = 11.sp, maxLines = 3)
                        Row {
                            // The Boolean passed to onApply is false for 新对话 and true for 全局.
                            GatherTextButton(dialogAction { onApply(template.instruction, false); onDismiss() }) { Text("新对话") }
                            GatherTextButton(dialogAction { onApply(template.instruction, true); onDismiss() }) { Text("全局") }
                            // Loads this template into the form below and switches the save button
                            // into edit mode.
                            GatherTextButton({ editingId = template.id; title = template.title; instruction = template.instruction; category = template.category; error = null }) { Text("编辑") }
                            // Deleting the template currently being edited leaves editingId set,
                            // so a later save re-adds it under that id without its star.
                            GatherTextButton({ if (!onDelete(template.id)) error = "删除失败，请重试" }) { Text("删除") }
                        }
                    }
                }
                // This checks the whole library, not the filtered result, so a filter that matches
                // nothing shows an empty list with no message.
                if (templates.isEmpty()) Text("还没有保存的模板。", color = FuturePalette.Muted, fontSize = 11.sp)
                Text(if (editingId == null) "保存当前指令为模板" else "编辑模板", color = FuturePalette.Text, fontSize = 12.sp)
                // The title is capped at 48 characters and the category at 24.
                GatherOutlinedTextField(title, { title = it.take(48) }, label = { Text("模板名称") }, modifier = Modifier.fillMaxWidth().testTag("instruction-template-title"), singleLine = true)
                GatherOutlinedTextField(category, { category = it.take(24) }, label = { Text("类别") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                GatherOutlinedTextField(instruction, { instruction = it.take(10_000) }, label = { Text("保存后不会自动应用") }, modifier = Modifier.fillMaxWidth().testTag("instruction-template-text"), maxLines = 6, minLines = 3)
                // The count uses String.length, which counts UTF-16 code units.
                Text("${instruction.length} / 10000 字符", color = FuturePalette.Muted, fontSize = 11.sp)
                error?.let { Text(it, color = FuturePalette.Danger, fontSize = 11.sp) }
            }
        },
    )
}
