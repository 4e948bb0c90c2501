package com.lanlevio.futureai.platform.link

import android.content.Context
import android.net.Uri
import com.lanlevio.futureai.domain.link.LinkDiscoveryStatus
import com.lanlevio.futureai.stubs.LinkPeerStandIn
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The link session on the loopback address, driven by the stand-in computer. */
@RunWith(RobolectricTestRunner::class)
class LocalGatherLinkSessionTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val sessions = mutableListOf<LocalGatherLinkSession>()
    /**
     * One peer named "Desk PC" is shared by all tests; that name is what shows up in the trusted
     * list.
     */
    private val peer = LinkPeerStandIn(computerName = "Desk PC")

    private fun newSession() = LocalGatherLinkSession(context, bindAddress = LOOPBACK, preferredPort = 0).also { sessions += it }

    /** Starts [session] and waits until discovery answers; returns the selected port. */
    private fun started(session: LocalGatherLinkSession): Int = runBlocking {
        session.start()
        // The state flow is awaited until discovery reports LISTENING, failing after 5 seconds
        // instead of hanging.
        withTimeout(5_000) { session.state.first { it.discoveryStatus == LinkDiscoveryStatus.LISTENING } }
        Uri.parse(session.state.value.address).port
    }

    @After
    fun tearDown() {
        sessions.forEach { it.stop() }
    }

    @Test
    fun peerFindsTheSessionListsFetchesAndSends() = runBlocking {
        val session = newSession()
        val port = started(session)
        val notes = File(context.cacheDir, "notes.txt").apply { writeText("meeting notes") }
        // 70,000 bytes with varying content, so the byte-for-byte comparison below catches
        // truncation or reordering in the fetch.
        val photo = File(context.cacheDir, "photo.bin").apply { writeBytes(ByteArray(70_000) { (it % 251).toByte() }) }
        // Files are shared as file URIs; the listing must give them back by name in the same
        // order.
        session.setSharedFiles(listOf(Uri.fromFile(notes).toString(), Uri.fromFile(photo).toString()))

        val found = peer.discover(LOOPBACK, port)
        assertEquals(session.state.value.address, found.address)
        val listed = peer.listFiles(found.address)
        assertEquals(listOf("notes.txt", "photo.bin"), listed.map { it.name })
        assertArrayEquals(photo.readBytes(), peer.fetch(found.address, listed.first { it.name == "photo.bin" }.id))

        val sent = "from the computer".toByteArray()
        peer.send(found.address, "report 1.txt", sent)
        // The state is read right after send returns, so the received file must already be
        // recorded by then, with its size and a nonzero time.
        val received = session.state.value.receivedFiles.single { it.name == "report 1.txt" }
        assertEquals(sent.size.toLong(), received.sizeBytes)
        assertTrue(received.receivedAtMs > 0)
        val copy = File(context.cacheDir, "saved.txt")
        // The received file is copied to the destination URI; deleting it afterwards removes it
        // from receivedFiles.
        session.saveReceivedFile(received.id, Uri.fromFile(copy).toString())
        assertArrayEquals(sent, copy.readBytes())
        session.deleteReceivedFile(received.id)
        assertTrue(session.state.value.receivedFiles.none { it.name == "report 1.txt" })
    }

    @Test
    fun trustedComputerIsKeptAcrossANewSessionAndCanBeRemoved() = runBlocking {
        val first = newSession()
        val port = started(first)
        // Listing files once is enough to add the peer to the trusted computers.
        peer.listFiles(peer.discover(LOOPBACK, port).address)
        assertEquals(listOf("Desk PC"), first.state.value.trustedComputers.map { it.name })
        first.stop()

        // The second session is never started, yet it already lists "Desk PC", so the trusted list
        // is restored from storage when a session is built.
        val second = newSession()
        assertEquals(listOf("Desk PC"), second.state.value.trustedComputers.map { it.name })
        // The name is given in lowercase here, so removal matches "Desk PC" regardless of case.
        second.removeTrustedComputer("desk pc")
        assertTrue(second.state.value.trustedComputers.isEmpty())
        // A third, new session is also empty, which shows that the removal was persisted and not
        // just applied in memory.
        assertTrue(newSession().state.value.trustedComputers.isEmpty())
    }

    @Test
    fun afterStopThePeersRequestFails() {
        val session = newSession()
        val port = started(session)
        val address = peer.discover(LOOPBACK, port).address
        session.stop()
        assertFalse(session.state.value.isActive())
        assertNull(session.state.value.address)
        assertEquals(LinkDiscoveryStatus.OFF, session.state.value.discoveryStatus)
        assertTrue(runCatching { peer.listFiles(address) }.exceptionOrNull() is IOException)
        // A new peer with a 300 ms timeout probes the old port; discovery must fail with
        // IOException because nothing answers.
        assertTrue(runCatching { LinkPeerStandIn(timeoutMs = 300).discover(LOOPBACK, port) }.exceptionOrNull() is IOException)
    }

    private companion object {
        /** The loopback address: sockets in tests never leave this machine. */
        const val LOOPBACK = "127.0.0.1"
    }
}
