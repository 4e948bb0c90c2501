/*
 * Stands in for the computer on the other end of the link (the PC-side program, not in the tree).
 * It speaks the protocol of platform/link/LocalGatherLinkSession: it finds the phone by sending the
 * discovery probe as a UDP datagram to the given host and port (loopback here, never a broadcast)
 * and reading the answer (the address to open), then over HTTP lists the shared files (GET /files),
 * fetches one (GET /files/<id>) and sends a file into the phone's inbox (POST /upload?name=...).
 * Every request names the computer with the X-Gather-Computer header. JDK only.
 * Command line: see main() and the README.
 */
package com.lanlevio.futureai.stubs

import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

class LinkPeerStandIn(
    val computerName: String = "Stand-in PC",
    private val timeoutMs: Int = 2_000,
) {
    /** The discovery answer: the address to open and the phone's name. */
    data class Found(val address: String, val deviceName: String)

    /** One line of the phone's file listing; [sizeBytes] is -1 when unknown. */
    data class RemoteFile(val id: String, val sizeBytes: Long, val mimeType: String, val name: String)

    /** Sends the probe to [host]:[port] (up to three times) and returns the phone's answer. */
    fun discover(host: String, port: Int): Found {
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            val probe = "$DISCOVERY_PROBE\n$computerName".toByteArray(Charsets.UTF_8)
            repeat(3) {
                socket.send(DatagramPacket(probe, probe.size, InetSocketAddress(host, port)))
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    return@repeat
                }
                val lines = String(packet.data, packet.offset, packet.length, Charsets.UTF_8).lines()
                if (lines.firstOrNull() == DISCOVERY_ANSWER && lines.size >= 2) {
                    return Found(lines[1], lines.getOrElse(2) { "" })
                }
            }
        }
        throw IOException("no answer from $host:$port")
    }

    fun listFiles(address: String): List<RemoteFile> =
        String(request(address, "files", "GET", null), Charsets.UTF_8)
            .lines()
            .filter { it.isNotBlank() }
            .map { line ->
                val parts = line.split('\t', limit = 4)
                RemoteFile(parts[0], parts[1].toLong(), parts[2], parts[3])
            }

    fun fetch(address: String, id: String): ByteArray = request(address, "files/$id", "GET", null)

    /** Sends [bytes] as [name] into the phone's inbox; returns the phone's reply text. */
    fun send(address: String, name: String, bytes: ByteArray): String =
        String(
            request(address, "upload?name=" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"), "POST", bytes),
            Charsets.UTF_8,
        )

    private fun request(address: String, path: String, method: String, body: ByteArray?): ByteArray {
        val connection = URL(address.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs * 5
            connection.setRequestProperty("X-Gather-Computer", computerName)
            if (body != null) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size.toLong())
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $method /$path")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val DISCOVERY_PROBE = "GATHER-LINK-DISCOVER"
        const val DISCOVERY_ANSWER = "GATHER-LINK-HERE"
    }
}

/**
 * `--host H --port P [--name N] [--fetch-to DIR] [--send FILE]...`: finds the phone, prints its
 * shared files, fetches them into DIR when given, and sends each FILE into its inbox.
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).filter { it.size == 2 }
    fun option(name: String) = options.lastOrNull { it[0] == name }?.get(1)
    val host = option("--host") ?: error("--host is required (e.g. the loopback address)")
    val port = option("--port")?.toInt() ?: error("--port is required")
    val peer = LinkPeerStandIn(computerName = option("--name") ?: "Stand-in PC")
    val found = peer.discover(host, port)
    println("found ${found.deviceName} at ${found.address}")
    val files = peer.listFiles(found.address)
    files.forEach { println("shared: ${it.name} (${it.sizeBytes} B, ${it.mimeType}) id=${it.id}") }
    option("--fetch-to")?.let { dir ->
        File(dir).mkdirs()
        files.forEach { file ->
            val bytes = peer.fetch(found.address, file.id)
            File(dir, file.name).writeBytes(bytes)
            println("fetched ${file.name}: ${bytes.size} B")
        }
    }
    options.filter { it[0] == "--send" }.forEach { (_, path) ->
        val file = File(path)
        println(peer.send(found.address, file.name, file.readBytes()).trim())
    }
}
