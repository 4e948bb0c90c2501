/*
 * Holds three reusable composable lambdas for the model picker: a close glyph, a search field
 * placeholder and a search glyph.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlevio.futureai.ui.theme.FutureGlyph
import com.lanlevio.futureai.ui.theme.appText

@Suppress("ktlint")
internal object ComposableSingletonsChatModelPicker {
    /**
     * Each property is a var, so the lambda stored in it can be swapped; the close glyph is 20dp
     * and the search glyph 18dp.
     */
    internal var closeGlyph: @Composable () -> Unit = {
        FutureGlyph(
            name = "close",
            size = 20.dp,
        )
    }

    internal var searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = appText(
                zh = "搜索模型或服务配置",
                en = "Search models or providers",
            ),
            fontSize = 14.sp,
        )
    }

    internal var searchGlyph: @Composable () -> Unit = {
        FutureGlyph(
            name = "search",
            size = 18.dp,
        )
    }
}
