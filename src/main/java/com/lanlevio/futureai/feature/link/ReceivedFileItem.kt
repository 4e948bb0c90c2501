package com.lanlevio.futureai.feature.link

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanlevio.futureai.domain.link.LinkReceivedFile

/**
 * Renders one row of the received-files list: the file at the given index, wrapped in a
 * LinkSurface that holds ReceivedFileContent.
 */
class ReceivedFileItem(
    private val items: List<LinkReceivedFile>,
    private val colors: LinkColors,
    private val saveFile: ManagedActivityResultLauncher<String?, Uri?>,
    private val savingFileIdDelegate: MutableState<String?>,
    private val deleteIdDelegate: MutableState<String?>,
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
        // Bits 1–2 describe the scope argument; when they are zero, ask the composer and set
        // 0b0100 for changed or 0b0010 for unchanged.
        if (changed and 0b0110 == 0) {
            changed = changed or
                when {
                    composer.changed(lazyItemScope) -> 0b0100
                    else ->
                        0b0010
                }
        }
        // Bits 4–5 carry the same flag for index.
        if (changed and 0b110000 == 0) {
            changed = changed or
                when {
                    composer.changed(index) -> 0b100000
                    else ->
                        0b010000
                }
        }
        // Runs the body unless the masked bits equal 0b10010010, which includes both scope and
        // index reported unchanged; otherwise the group is skipped.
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
                // Throws if index is outside items, so the list must be given exactly items.size
                // entries.
                val file = this.items[index]
                // Paired with endReplaceGroup below whenever the body runs; an unmatched start
                // corrupts group nesting.
                composer.startReplaceGroup(661899447)
                sourceInformation(composer, "CN(file)*315@23069L933,315@23049L953:GatherLinkScreen.kt#ehsze6")
                // Every row receives the same launcher and state holders, so one save or delete id
                // covers the whole list.
                LinkSurface(
                    this.colors,
                    null,
                    rememberComposableLambda(
                        -1198046103,
                        true,
                        { _: Any?, contentComposer: Composer, contentChanged: Int ->
                            ReceivedFileContent(
                                file = file,
                                colors = this@ReceivedFileItem.colors,
                                saveFile = this@ReceivedFileItem.saveFile,
                                savingFileIdDelegate = this@ReceivedFileItem.savingFileIdDelegate,
                                deleteIdDelegate = this@ReceivedFileItem.deleteIdDelegate,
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
