package com.lanlevio.futureai.feature.link

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState
import com.lanlevio.futureai.domain.link.LinkSharedFile
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row of the shared-files list: the file at the given index, wrapped in a LinkSurface
 * that holds SharedFileContent.
 */
class SharedFileItem(
    private val items: List<LinkSharedFile>,
    private val colors: LinkColors,
    private val scope: CoroutineScope,
    private val session: GatherLinkSession,
    private val stateDelegate: State<GatherLinkState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Record which arguments changed so an unchanged item can be skipped.
        var changed = changed
        // Bits 1–2 describe the scope argument; when the caller left them at zero, ask the
        // composer and record changed (0b0100) or unchanged (0b0010).
        if (changed and 0b0110 == 0) {
            changed = changed or
                when {
                    composer.changed(lazyItemScope) -> 0b0100
                    else ->
                        0b0010
                }
        }
        // Bits 4–5 hold the same information for index.
        if (changed and 0b110000 == 0) {
            changed = changed or
                when {
                    composer.changed(index) -> 0b100000
                    else ->
                        0b010000
                }
        }
        // The body is skipped only when the masked bits read exactly 0b10010010, which includes
        // scope and index both reported unchanged; otherwise it runs.
        when (composer.shouldExecute(changed and 0b10010011 != 0b10010010, changed and 1)) {
            true -> {
                if (isTraceInProgress()) {
                    traceEventStart(
                        802480018,
                        changed,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                    )
                }
                // Throws if index falls outside items, so the list's item count must equal
                // items.size.
                val file = this.items[index]
                // Must be closed by endReplaceGroup below whenever the body runs, or the
                // composer's group nesting goes out of balance.
                composer.startReplaceGroup(-1735337453)
                sourceInformation(composer, "CN(file)*299@21315L868,299@21295L888:GatherLinkScreen.kt#ehsze6")
                LinkSurface(
                    this.colors,
                    null,
                    rememberComposableLambda(
                        1320955150,
                        true,
                        { _: Any?, contentComposer: Composer, contentChanged: Int ->
                            SharedFileContent(
                                file = file,
                                colors = this@SharedFileItem.colors,
                                scope = this@SharedFileItem.scope,
                                session = this@SharedFileItem.session,
                                stateDelegate = this@SharedFileItem.stateDelegate,
                                composer = contentComposer,
                                changed = contentChanged,
                            )
                        },
                        composer,
                        54,
                    ),
                    composer,
                    384,
                    2,
                )
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
            else ->
                composer.skipToGroupEnd()
        }
    }
}
