/*
 * Holds fixed text labels as composable lambda values on a singleton object. Each property is
 * initialized once, when the object is first accessed, so every read returns the same lambda
 * instance. Each lambda emits one Text with a constant string, and only the delete label sets a
 * color.
 */
package com.lanlevio.futureai.feature.instructions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanlevio.futureai.ui.theme.FuturePalette

// Shared, state-free composable content used by the instruction template library dialog.
internal object InstructionTemplateLibrarySingletons {

    /**
     * A lambda with a RowScope receiver can be passed only where a RowScope content slot is
     * expected, such as Material3 button content.
     */
    val `lambda$_1402459162`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u7f16\u8f91")
    }

    val `lambda$1900078731`: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed")
    }

    /**
     * Lambdas without a receiver fit plain composable slots, such as a dialog title or a text
     * field label or placeholder.
     */
    val `lambda$_1157225835`: @Composable () -> Unit = {
        Text("\u7cfb\u7edf\u6307\u4ee4\u6a21\u677f")
    }

    val `lambda$_1869842684`: @Composable RowScope.() -> Unit = {
        Text("\u5bfc\u5165 JSON")
    }

    val `lambda$_1227615557`: @Composable RowScope.() -> Unit = {
        Text("\u590d\u5236\u5bfc\u51fa JSON")
    }

    val `lambda$1916028486`: @Composable () -> Unit = {
        Text("\u7c98\u8d34\u6a21\u677f JSON")
    }

    val `lambda$192354235`: @Composable RowScope.() -> Unit = {
        Text("\u6821\u9a8c\u5e76\u5bfc\u5165")
    }

    val `lambda$_1171265347`: @Composable () -> Unit = {
        Text("\u641c\u7d22\u6a21\u677f")
    }

    val `lambda$1094213139`: @Composable RowScope.() -> Unit = {
        Text("\u8986\u76d6")
    }

    val `lambda$_1957416758`: @Composable RowScope.() -> Unit = {
        Text("\u8ffd\u52a0")
    }

    val `lambda$1794693771`: @Composable RowScope.() -> Unit = {
        Text("\u7f16\u8f91")
    }

    // Delete label is drawn in the palette's danger color.
    val `lambda$1251837004`: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664", color = FuturePalette.danger)
    }

    val `lambda$1145131755`: @Composable () -> Unit = {
        Text("\u540d\u79f0")
    }

    val `lambda$1026318370`: @Composable () -> Unit = {
        Text("\u5206\u7c7b")
    }

    val `lambda$1660617379`: @Composable () -> Unit = {
        Text("\u7cfb\u7edf\u6307\u4ee4")
    }
}
