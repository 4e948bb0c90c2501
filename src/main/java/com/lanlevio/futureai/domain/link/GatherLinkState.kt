package com.lanlevio.futureai.domain.link

/**
 * What the link page shows. [address] is the address the computer opens (null while the link is
 * not active).
 */
data class GatherLinkState(
    val address: String? = null,
    val discoveryStatus: LinkDiscoveryStatus = LinkDiscoveryStatus.OFF,
    val sharedFiles: List<LinkSharedFile> = emptyList(),
    val receivedFiles: List<LinkReceivedFile> = emptyList(),
    val trustedComputers: List<LinkTrustedComputer> = emptyList(),
    val message: String? = null,
    val error: String? = null,
) {
    fun isActive(): Boolean = address != null
}

/** A file the phone offers to the computer; [sizeBytes] is null when the provider gives none. */
data class LinkSharedFile(
    val id: String,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long?,
    val contentUri: String,
)

/** A file the computer sent into the inbox; [receivedAtMs] ≤ 0 means unknown. */
data class LinkReceivedFile(
    val id: String,
    val name: String,
    val sizeBytes: Long,
    val receivedAtMs: Long,
)

/** A computer that connected to the link, by the name it gave. */
data class LinkTrustedComputer(
    val name: String,
    val lastSeenMs: Long,
)

/** The state of the answer to computers looking for the phone on the link's port. */
enum class LinkDiscoveryStatus {
    /** The link is not active. */
    OFF,

    /** Waiting for a computer to look for the phone. */
    LISTENING,

    /** A computer looked for the phone and got its address. */
    ANSWERED,

    /** The port could not be opened for discovery; the address still works. */
    UNAVAILABLE,
}
