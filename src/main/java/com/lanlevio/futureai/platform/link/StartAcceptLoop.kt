package com.lanlevio.futureai.platform.link

import java.net.ServerSocket

/**
 * Suspends for as long as acceptLoop runs on this server socket.
 */
private suspend fun LocalGatherLinkSession.startAcceptLoop(server: ServerSocket) {
    acceptLoop(server)
}
