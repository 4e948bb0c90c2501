/*
 * Renders one saved chat message as a rounded card inside a lazy list. The caller passes the whole
 * list and an index, and the entry is looked up here. Both buttons hand that same entry back
 * through onJump or onRemove, so navigation and deletion stay with the caller. Visible labels come
 * from appText, which takes a Chinese and an English string.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.components.dialogAction
import com.lanlevio.futureai.ui.liquid.softSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FuturePalette
import com.lanlevio.futureai.ui.theme.appText

/** One entry of the saved messages list: author, jump/remove actions, session title and text. */
@Composable
internal fun LazyItemScope.SavedMessageItemContent(
    items: List<SavedMessageEntry>,
    index: Int,
    onJump: (SavedMessageEntry) -> Unit,
    onRemove: (SavedMessageEntry) -> Unit,
) {
    // Index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
    val entry = items[index]
    // One shape is shared by clip and softSurface so the clipped bounds and the surface have the
    // same corners.
    val shape = ContinuousCornerShape(15.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .softSurface(shape)
            .padding(11.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every role other than USER gets the fixed "CONIX AI" label; weight(1f) fills the
            // spare width and pushes both buttons to the row's end.
            Text(
                if (entry.message.role == MessageRole.USER) appText("你", "You") else "CONIX AI",
                modifier = Modifier.weight(1f),
                color = FuturePalette.violetBright,
                fontSize = 11.sp,
            )
            // Jump's handler is wrapped in dialogAction, while Remove's is passed as a plain
            // lambda.
            GatherTextButton(
                onClick = dialogAction { onJump(entry) },
                contentPadding = PaddingValues(horizontal = 7.dp),
            ) { Text(appText("定位", "Jump")) }
            GatherTextButton(
                onClick = { onRemove(entry) },
                contentPadding = PaddingValues(horizontal = 7.dp),
            ) { Text(appText("删除", "Remove")) }
        }
        // Long session titles are cut to one line ending in an ellipsis.
        Text(
            entry.sessionTitle,
            color = FuturePalette.muted,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // At most six lines at a 16sp line height, so the text block is capped near 6 × 16 = 96sp
        // tall.
        Text(
            entry.message.text,
            color = FuturePalette.text,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 6,
        )
    }
}
