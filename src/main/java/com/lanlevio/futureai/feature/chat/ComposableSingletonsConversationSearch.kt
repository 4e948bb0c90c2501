/*
 * Fixed composable pieces for searching inside a conversation: a 16 dp close glyph, a 14 sp
 * placeholder naming messages and file names, an 18 dp search glyph, and 18 dp previous and next
 * chevrons. Each lambda is created once in the object and reused by every caller.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText

object ComposableSingletonsConversationSearch {
    internal val closeIcon: @Composable () -> Unit = {

            FutureGlyph(
                name = "close",
                size = 16.dp
            )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {

            Text(
                text = appText("搜索消息和附件名称", "Search messages and filenames"),
                fontSize = 14.sp
            )
    }

    internal val searchIcon: @Composable () -> Unit = {

            FutureGlyph(
                name = "search",
                size = 18.dp
            )
    }

    /**
     * Previous and next share one size, so the pair lines up with the search glyph.
     */
    internal val previousIcon: @Composable () -> Unit = {

            FutureGlyph(
                name = "chevron_left",
                size = 18.dp
            )
    }

    internal val nextIcon: @Composable () -> Unit = {

            FutureGlyph(
                name = "chevron_right",
                size = 18.dp
            )
    }
}
