/*
 * When the Compose effect is disposed, sets the view's keepScreenOn back to the previous value it
 * was built with.
 */
package com.lanlevio.futureai.feature.link

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDispose(
    private val view: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        this.view.keepScreenOn = this.previous
    }
}
