package com.lanlevio.futureai.domain.link

import kotlinx.coroutines.flow.StateFlow

/**
 * A link with a computer on the local network: while active, the computer can list and fetch the
 * shared files and send files into the app's inbox.
 */
interface GatherLinkSession {
    val state: StateFlow<GatherLinkState>

    /** Opens the link; does nothing while it is already active. */
    suspend fun start()

    /** Ends the link; safe to call when it is not active. */
    fun stop()

    /** Replaces the shared files with these content URIs (at most 100). */
    suspend fun setSharedFiles(contentUris: List<String>)

    suspend fun deleteReceivedFile(id: String)

    /** Copies an inbox file to the document at [destinationUri]. */
    suspend fun saveReceivedFile(id: String, destinationUri: String)

    /** Forgets a computer that connected before. */
    suspend fun removeTrustedComputer(name: String)
}

/**
 * Returns the same instance unless active, so a discovery status arriving after the session ends
 * is dropped.
 */
internal fun GatherLinkState.withDiscoveryStatusIfActive(
    status: LinkDiscoveryStatus,
): GatherLinkState =
    if (isActive()) {
        copy(discoveryStatus = status)
    } else {
        this
    }
