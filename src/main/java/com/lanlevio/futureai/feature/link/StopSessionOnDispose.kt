/*
 * When the Compose effect is disposed, calls stop on the session, so the session ends when the
 * effect leaves composition.
 */
package com.lanlevio.futureai.feature.link

import androidx.compose.runtime.DisposableEffectResult
import com.lanlevio.futureai.domain.link.GatherLinkSession

class StopSessionOnDispose(
    private val session: GatherLinkSession,
) : DisposableEffectResult {
    override fun dispose() {
        this.session.stop()
    }
}
