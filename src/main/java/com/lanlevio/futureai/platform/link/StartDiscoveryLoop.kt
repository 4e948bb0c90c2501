package com.lanlevio.futureai.platform.link

/**
 * Suspends until discoveryLoop returns for the selected port.
 */
private suspend fun LocalGatherLinkSession.startDiscoveryLoop(selectedPort: Int) {
    discoveryLoop(selectedPort)
}
