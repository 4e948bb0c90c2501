package com.lanlevio.futureai.feature.update

import androidx.compose.ui.graphics.Color
import com.lanlevio.futureai.data.update.UpdateTransferProgress

/** The stage the update card's status row shows. */
enum class UpdateVisualStage { READY, CHECKING, AVAILABLE, UP_TO_DATE, DOWNLOADING, VERIFYING, INSTALL_READY, ERROR }

/** What the update card's one animated content slot shows. */
enum class UpdateSlotPhase { EMPTY, GUIDE, CHECKING, DOWNLOADING, VERIFYING, VERIFIED, RELEASE, ERROR }

/** The target state of the content slot, with the inputs its content renders from. */
data class UpdateSlotState(
    val phase: UpdateSlotPhase,
    val result: UpdateCheckResult?,
    val checking: Boolean,
    val message: String?,
    val progress: Int?,
    val transfer: UpdateTransferProgress?,
)

/** The status row's content; its stage keys the row's transition. */
data class UpdateStatusContent(
    val stage: UpdateVisualStage,
    val title: String,
    val subtitle: String,
    val tint: Color,
)

/** One button of the update card. */
data class UpdateAction(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)

/** Which of the update card's buttons may be used in a state. */
data class UpdateSectionControls(
    val checkEnabled: Boolean,
    val downloadEnabled: Boolean,
    val cancelEnabled: Boolean,
    val installEnabled: Boolean,
) {
    companion object {
        /**
         * A download runs while progress is set and no verified APK is ready (progress 100 with
         * the transfer cleared). Checking and downloading wait for each other.
         */
        fun forState(
            result: UpdateCheckResult?,
            checking: Boolean,
            downloadProgress: Int?,
            transfer: UpdateTransferProgress?,
        ): UpdateSectionControls {
            val installReady = downloadProgress != null && downloadProgress >= 100 && transfer == null
            val downloading = downloadProgress != null && !installReady
            return UpdateSectionControls(
                checkEnabled = !checking && !downloading,
                downloadEnabled = !checking && downloadProgress == null && result is UpdateCheckResult.Available,
                cancelEnabled = downloading,
                installEnabled = installReady,
            )
        }
    }
}
