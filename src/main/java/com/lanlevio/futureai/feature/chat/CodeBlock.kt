/*
 * Renders a code snippet as a rounded card, with a header row showing the language label and a
 * copy button above a monospace body. All colors come from the current liquid spec. The copy
 * button passes the source string to onCopy, and this composable never writes the clipboard
 * itself. The body's height is capped.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.components.GatherTextButton
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText

@Composable
fun CodeBlock(
    source: String,
    language: String,
    onCopy: (String) -> Unit,
) {
    // Read from the composition local, so colors follow whichever spec an ancestor provides.
    val spec = LocalLiquidSpec.current
    // One shape is shared by clip and border, so the edge line traces the same rounded outline the
    // fill is cut to.
    val shape = ContinuousCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(spec.codeBlockBackground)
            .border(0.5.dp, spec.surfaceEdge.copy(alpha = 0.5f), shape),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(spec.codeBlockHeader)
                .padding(start = 14.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty or whitespace-only language falls back to the localized "Code" label, and
            // weight(1f) pushes the copy button to the row's end.
            Text(
                text = language.ifBlank { appText("代码", "Code") },
                modifier = Modifier.weight(1f),
                color = spec.codeText.copy(alpha = 0.7f),
                fontSize = 11.sp,
            )
            // onCopy gets the raw source unchanged, not the header label or any formatted text.
            GatherTextButton(
                onClick = { onCopy(source) },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) {
                FutureGlyph("copy", tint = spec.codeText, size = 14.dp)
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    appText("复制代码", "Copy code"),
                    color = spec.codeText,
                    fontSize = 11.sp,
                )
            }
        }
        // Long code scrolls both ways inside a height-capped box
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Inside the horizontal scroll the width is unbounded, so long lines stay whole and
            // scroll sideways instead of wrapping.
            Text(
                text = source,
                color = spec.codeText,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 21.sp,
            )
        }
    }
}
