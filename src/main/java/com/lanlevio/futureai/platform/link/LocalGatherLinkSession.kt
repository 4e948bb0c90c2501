/*
 * Runs the phone's end of the link. start opens the server socket, publishes the address in state
 * and launches an accept loop and a UDP discovery loop in its own IO scope; stop cancels that
 * scope and closes the server, the discovery socket and any open client connections. Each
 * connection is parsed by readRequest and sent on by route, which either streams a shared content
 * URI out or writes an upload to a part file that is then renamed into the inbox. Computers that
 * connect are kept under a lowercase key, saved as JSON in shared preferences and published in
 * state. Results and errors of the public operations are reported through mutableState.
 */
package com.lanlevio.futureai.platform.link

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.JsonValue
import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState
import com.lanlevio.futureai.domain.link.LinkDiscoveryStatus
import com.lanlevio.futureai.domain.link.LinkReceivedFile
import com.lanlevio.futureai.domain.link.LinkSharedFile
import com.lanlevio.futureai.domain.link.LinkTrustedComputer
import com.lanlevio.futureai.domain.link.withDiscoveryStatusIfActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The phone's side of the link, in its plainest form:
 * - an HTTP/1.1 server on the selected port (one request per connection): `GET /` is a page that
 *   lists the shared files and uploads into the inbox, `GET /files` lists the shared files as lines
 *   of `id<TAB>size<TAB>mime<TAB>name` (size -1 when unknown), `GET /files/<id>` fetches one, and
 *   `POST /upload?name=<file name>` with the file as the body puts it into the inbox. A computer
 *   names itself with the header `X-Gather-Computer` (else it is known by its address);
 * - a UDP discovery answer on the same port number: a datagram whose first line is
 *   [DISCOVERY_PROBE] gets the reply `DISCOVERY_ANSWER \n address \n device name`.
 *
 * [bindAddress] is the address both sockets bind to and the address announced; null binds to all
 * interfaces and announces the first local network address. [preferredPort] is tried first; when
 * it is taken (or 0) any free port is selected.
 */
class LocalGatherLinkSession(
    context: Context,
    private val bindAddress: String? = null,
    private val preferredPort: Int = DEFAULT_PORT,
) : GatherLinkSession {

    /** The stored form of a computer that connected; [name] keeps the spelling last seen. */
    internal class TrustedComputer(
        val name: String,
        val lastSeenMs: Long,
    )

    /**
     * readRequest fills this in: method uppercased, path percent-decoded without its query, query
     * keys and values decoded, header names lowercased.
     */
    private class LinkRequest(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
    )

    private val appContext = context.applicationContext
    private val resolver: ContentResolver = appContext.contentResolver
    /**
     * Keyed by the random id that is handed out in /files. It is a concurrent map because
     * connection handlers read it while setSharedFiles replaces it.
     */
    private val sharedFiles: MutableMap<String, LinkSharedFile> = ConcurrentHashMap()
    private val mutableState = MutableStateFlow(GatherLinkState())
    override val state: StateFlow<GatherLinkState> = mutableState.asStateFlow()

    private val inboxDir = File(appContext.filesDir, "gather_link/inbox")
    private val incomingDir = File(appContext.filesDir, "gather_link/incoming")
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A plain map keyed by the lowercased name, so each computer has one entry whatever casing it
     * sends. Outside the constructor, every read and write of it happens inside
     * synchronized(lock).
     */
    private val trustedComputers = LinkedHashMap<String, TrustedComputer>()
    private val lock = Any()
    /**
     * Handlers add themselves here so that stop can close connections that are blocked in a read
     * or a write.
     */
    private val clients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    /**
     * A non-null scope means a session is running. It is volatile so that the early check in start
     * sees a write made by stop on another thread.
     */
    @Volatile
    private var sessionScope: CoroutineScope? = null

    @Volatile
    private var server: ServerSocket? = null

    @Volatile
    private var discoverySocket: DatagramSocket? = null

    /**
     * Keys are lowercased here as well, so stored entries that differ only in case collapse into
     * one, and the later one in the loaded order wins.
     */
    init {
        loadTrustedComputers().forEach { computer ->
            trustedComputers[computer.name.lowercase()] = TrustedComputer(computer.name, computer.lastSeenMs)
        }
        publishTrustedComputers()
        refreshReceivedFiles()
    }

    override suspend fun start() {
        // A quick exit for the common case. Two concurrent calls can both get past it, and the
        // synchronized block below settles that race.
        if (sessionScope != null) return
        // The socket is opened on the IO dispatcher. A failure is shown as an error in state and
        // leaves no session running.
        val opened = withContext(Dispatchers.IO) { runCatching { openServer() } }
        val server = opened.getOrElse { error ->
            mutableState.update { it.copy(error = "无法开启互联：${error.message ?: error.javaClass.simpleName}") }
            return
        }
        val selectedPort = server.localPort
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Only the first caller stores its server and scope. A second caller that lost the race
        // closes the socket it opened itself.
        synchronized(lock) {
            if (sessionScope != null) {
                server.close()
                return
            }
            this.server = server
            sessionScope = scope
        }
        // The inbox is listed again so that files that arrived or were removed while the link was
        // off show up.
        withContext(Dispatchers.IO) { refreshReceivedFiles() }
        mutableState.update {
            it.copy(
                address = "http://${hostForUrl(announcedHost())}:$selectedPort/",
                discoveryStatus = LinkDiscoveryStatus.OFF,
                message = "互联已开启，在电脑上打开地址或运行互联程序。",
                error = null,
            )
        }
        // The scope uses a SupervisorJob, so a failure in one loop does not cancel the other.
        scope.launch { startAcceptLoop(server) }
        scope.launch { startDiscoveryLoop(selectedPort) }
    }

    override fun stop() {
        // Clearing sessionScope under the lock makes a second stop return at once and lets a later
        // start run again.
        val scope = synchronized(lock) {
            val running = sessionScope ?: return
            sessionScope = null
            running
        }
        mutableState.update {
            it.copy(address = null, discoveryStatus = LinkDiscoveryStatus.OFF, message = "互联已结束。")
        }
        // Cancelling only ends the loops at their next isActive check. Closing the sockets below
        // unblocks accept and receive, which then throw IOException, and that ends both loops.
        scope.cancel()
        runCatching { server?.close() }
        server = null
        runCatching { discoverySocket?.close() }
        discoverySocket = null
        // Closing each client socket makes its handler's blocked read or write fail; handleClient
        // catches that IOException.
        clients.forEach { client -> runCatching { client.close() } }
    }

    override suspend fun setSharedFiles(contentUris: List<String>) {
        val files = buildList {
            // Duplicates are removed before the cap, so up to 100 distinct URIs are read.
            contentUris.distinct().take(100).forEach { contentUri ->
                runCatching {
                    // A failure for one URI skips only that file, and the shortfall is reported below.
                    val uri = Uri.parse(contentUri)
                    // This fallback name is used when the provider returns no usable display name.
                    var name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "文件"
                    // The size stays null when the provider has no SIZE column or leaves it null,
                    // and /files then reports it as -1.
                    var sizeBytes: Long? = null
                    resolver.query(
                        uri,
                        arrayOf(
                            OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE,
                        ),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            if (nameIndex >= 0) {
                                name = cursor.getString(nameIndex)?.takeIf { it.isNotBlank() } ?: name
                            }
                            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                                // Negative sizes are treated as unknown.
                                sizeBytes = cursor.getLong(sizeIndex).takeIf { it >= 0L }
                            }
                        }
                    }
                    // Every call gives each file a new random id, so ids from an earlier listing
                    // answer 404 after the list is set again.
                    add(
                        LinkSharedFile(
                            id = UUID.randomUUID().toString(),
                            name = safeFilename(name),
                            mimeType = safeMimeType(resolver.getType(uri)),
                            sizeBytes = sizeBytes,
                            contentUri = contentUri,
                        ),
                    )
                }
            }
        }
        // The new list replaces all earlier shared files rather than merging with them.
        sharedFiles.clear()
        files.forEach { file -> sharedFiles[file.id] = file }
        mutableState.update {
            it.copy(
                sharedFiles = files,
                message = when {
                    // The cap message takes precedence over the partial-access message.
                    contentUris.size > 100 -> "最多共享 100 个文件。"
                    // The readable count is compared with the number of distinct URIs, so 5
                    // distinct URIs of which 3 open give a message saying 3 files were added and
                    // some could not be read.
                    files.size < contentUris.distinct().size -> "已加入 ${files.size} 个可读取文件；部分文件无法访问。"
                    else -> "已更新共享文件。"
                },
                error = null,
            )
        }
    }

    override suspend fun deleteReceivedFile(id: String) {
        // Only ids in the currently published list are acted on; an unknown id returns without any
        // message.
        val file = mutableState.value.receivedFiles.firstOrNull { it.id == id } ?: return
        val deleted = withContext(Dispatchers.IO) {
            val target = File(inboxDir, file.id)
            // A file that is already gone counts as deleted. The inbox is listed again in both
            // cases, so state matches the disk.
            val gone = !target.exists() || target.delete()
            refreshReceivedFiles()
            gone
        }
        mutableState.update {
            if (deleted) it.copy(message = "已删除 ${file.name}。", error = null)
            else it.copy(error = "无法删除 ${file.name}。")
        }
    }

    override suspend fun saveReceivedFile(id: String, destinationUri: String) {
        val file = mutableState.value.receivedFiles.firstOrNull { it.id == id } ?: return
        val saved = withContext(Dispatchers.IO) {
            runCatching {
                // The inbox file is found by id, because an inbox file's id is its name. Mode "w"
                // opens the destination for writing, and any failure goes into the error message
                // below.
                val output = resolver.openOutputStream(Uri.parse(destinationUri), "w")
                    ?: throw IOException("无法打开目标文件")
                output.use { out -> File(inboxDir, file.id).inputStream().use { it.copyTo(out) } }
            }
        }
        mutableState.update {
            saved.fold(
                onSuccess = { _ -> it.copy(message = "已另存 ${file.name}。", error = null) },
                onFailure = { error -> it.copy(error = "另存失败：${error.message ?: error.javaClass.simpleName}") },
            )
        }
    }

    /**
     * The name is lowercased to match the map key, so any casing removes the entry. The saved JSON
     * and the published list are updated after it.
     */
    override suspend fun removeTrustedComputer(name: String) {
        withContext(Dispatchers.IO) {
            synchronized(lock) { trustedComputers.remove(name.lowercase()) }
            saveTrustedComputers()
        }
        publishTrustedComputers()
    }

    /**
     * Suspends for as long as acceptLoop runs on this server socket.
     */
    private suspend fun startAcceptLoop(server: ServerSocket) {
        acceptLoop(server)
    }

    /**
     * Suspends until discoveryLoop returns for the selected port.
     */
    private suspend fun startDiscoveryLoop(selectedPort: Int) {
        discoveryLoop(selectedPort)
    }

    /** Serves each computer's connection until the server socket is closed by [stop]. */
    internal suspend fun acceptLoop(server: ServerSocket) = coroutineScope {
        // The loop ends when accept throws, which closing the socket in stop causes.
        // coroutineScope then waits for the launched handlers before acceptLoop returns.
        while (isActive) {
            val client = try {
                server.accept()
            } catch (_: IOException) {
                break
            }
            // handleClient blocks. When launched from start, it runs on the session scope's IO
            // dispatcher, one coroutine per connection.
            launch { handleClient(client) }
        }
    }

    /** Answers computers that look for the phone on [selectedPort] until the link stops. */
    internal suspend fun discoveryLoop(selectedPort: Int) {
        val socket = try {
            // UDP is bound to the same port number as the HTTP server. If the bind fails,
            // discovery is marked unavailable while HTTP keeps working.
            DatagramSocket(InetSocketAddress(bindInetAddress(), selectedPort))
        } catch (_: IOException) {
            mutableState.update { it.withDiscoveryStatusIfActive(LinkDiscoveryStatus.UNAVAILABLE) }
            return
        }
        discoverySocket = socket
        // stop() may have run before the socket was recorded.
        if (!currentCoroutineContext().isActive) socket.close()
        mutableState.update { it.withDiscoveryStatusIfActive(LinkDiscoveryStatus.LISTENING) }
        socket.use {
            // A datagram longer than 1024 bytes is cut short, which does no harm because only its
            // first line is compared.
            val buffer = ByteArray(1024)
            while (currentCoroutineContext().isActive) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: IOException) {
                    break
                }
                val probe = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                // Only the first line is compared after trimming, so a trailing carriage return or
                // extra lines still match.
                if (probe.lineSequence().firstOrNull()?.trim() != DISCOVERY_PROBE) continue
                // A null address means stop has already cleared it, so the loop ends instead of
                // answering.
                val address = mutableState.value.address ?: break
                // The reply goes back to the sender's own address and port, as three lines: the
                // answer marker, the HTTP address and the device model.
                val answer = "$DISCOVERY_ANSWER\n$address\n${Build.MODEL ?: "Android"}".toByteArray(Charsets.UTF_8)
                try {
                    socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                } catch (_: IOException) {
                    continue
                }
                mutableState.update { it.withDiscoveryStatusIfActive(LinkDiscoveryStatus.ANSWERED) }
            }
        }
    }

    private fun handleClient(client: Socket) {
        // The socket is registered before any reading, so a stop that happens during the request
        // can close it.
        clients += client
        try {
            client.use { socket ->
                socket.soTimeout = READ_TIMEOUT_MS
                val input = BufferedInputStream(socket.getInputStream())
                val output = BufferedOutputStream(socket.getOutputStream())
                val request = readRequest(input)
                if (request == null) {
                    respondText(output, 400, "Bad Request", "bad request\n")
                } else {
                    // readRequest decoded the header bytes as ISO-8859-1. Encoding them back and
                    // decoding as UTF-8 restores names sent in UTF-8, such as non-Latin ones.
                    // Control characters are then removed and the result is trimmed and cut to 64
                    // characters; if nothing is left, the peer's IP text is used.
                    val computer = request.headers[COMPUTER_HEADER]
                        ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
                        ?.filter { it >= ' ' }?.trim()?.take(64)?.takeIf { it.isNotEmpty() }
                        ?: socket.inetAddress.hostAddress.orEmpty()
                    // Every parsed request records the computer and its time and saves the
                    // preferences, whatever path it asks for.
                    rememberComputer(computer)
                    route(request, input, output)
                }
                // All responses are written to the buffered stream, so this single flush is what
                // sends them before the socket closes.
                output.flush()
            }
        } catch (_: IOException) {
            // The computer went away or the link stopped mid-transfer.
        } finally {
            clients -= client
        }
    }

    private fun route(request: LinkRequest, input: InputStream, output: OutputStream) {
        when {
            // The whole page is built in memory, and respond sends it with an exact
            // Content-Length.
            request.method == "GET" && request.path == "/" ->
                respond(output, 200, "OK", "text/html; charset=utf-8", listingPage().toByteArray(Charsets.UTF_8))
            request.method == "GET" && request.path == "/files" -> {
                // Names pass through safeFilename, which turns tabs and newlines into '_', so each
                // file takes exactly one line with four tab-separated fields.
                val lines = listedFiles().joinToString("") { file ->
                    "${file.id}\t${file.sizeBytes ?: -1}\t${file.mimeType}\t${file.name}\n"
                }
                respond(output, 200, "OK", "text/plain; charset=utf-8", lines.toByteArray(Charsets.UTF_8))
            }
            request.method == "GET" && request.path.startsWith("/files/") -> {
                // The id is the rest of the decoded path. An unknown id and a URI that can no
                // longer be opened both give 404.
                val file = sharedFiles[request.path.removePrefix("/files/")]
                val stream = file?.let { runCatching { resolver.openInputStream(Uri.parse(it.contentUri)) }.getOrNull() }
                if (file == null || stream == null) {
                    respondText(output, 404, "Not Found", "no such file\n")
                } else {
                    stream.use {
                        // No Content-Length is sent because the size may be unknown. The body ends
                        // when the connection closes, and the header says Connection: close.
                        writeHead(
                            output, 200, "OK", file.mimeType, null,
                            listOf("Content-Disposition" to contentDisposition(file.name)),
                        )
                        it.copyTo(output)
                    }
                }
            }
            request.method == "POST" && request.path == "/upload" -> receiveUpload(request, input, output)
            else -> respondText(output, 404, "Not Found", "not found\n")
        }
    }

    private fun receiveUpload(request: LinkRequest, input: InputStream, output: OutputStream) {
        // Header names were lowercased in readRequest. Without a usable length, the body could not
        // be told apart from the end of the connection, so the upload is refused with 411.
        val length = request.headers["content-length"]?.toLongOrNull()
        if (length == null || length < 0) {
            respondText(output, 411, "Length Required", "Content-Length required\n")
            return
        }
        // A client that sends Expect: 100-continue waits for this interim reply before it sends
        // the body.
        if (request.headers["expect"].equals("100-continue", ignoreCase = true)) {
            output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            output.flush()
        }
        // The name comes from the query, then from the x-file-name header, then a default, and it
        // is always passed through safeFilename.
        val name = safeFilename(request.query["name"] ?: request.headers["x-file-name"] ?: "文件")
        incomingDir.mkdirs()
        inboxDir.mkdirs()
        // The body first goes to a randomly named part file in the incoming directory, so the
        // inbox never lists a half-written file.
        val part = File(incomingDir, "${UUID.randomUUID()}.part")
        try {
            var remaining = length
            part.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (remaining > 0) {
                    // Never more than the remaining byte count is read, so bytes past
                    // Content-Length are not consumed. An early end of stream throws, and finally
                    // removes the part file.
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    if (read < 0) throw IOException("upload ended early")
                    out.write(buffer, 0, read)
                    remaining -= read
                }
            }
            // Locking on inboxDir keeps two uploads with the same name from both passing the
            // exists check in uniqueInboxFile before either one renames.
            val target = synchronized(inboxDir) {
                val target = uniqueInboxFile(name)
                if (!part.renameTo(target)) throw IOException("cannot store $name")
                target
            }
            // As in refreshReceivedFiles, the id and the name are both the stored file name.
            val received = LinkReceivedFile(target.name, target.name, target.length(), target.lastModified())
            mutableState.update {
                // An entry with the same id is replaced rather than added a second time, and the
                // list is sorted again.
                it.copy(
                    receivedFiles = (it.receivedFiles.filterNot { file -> file.id == received.id } + received)
                        .sortedWith(ReceivedAtDescendingComparator()),
                    message = "已收到 ${received.name}。",
                )
            }
            respondText(output, 201, "Created", "received ${received.name}\n")
        } finally {
            // After a successful rename the part file no longer exists, so this delete only has an
            // effect when the upload failed.
            part.delete()
        }
    }

    private fun listedFiles(): List<LinkSharedFile> = sharedFiles.values.sortedWith(SharedFileNameComparator())

    /**
     * File names are escaped with html. The ids are UUID strings and go into the href without
     * escaping.
     */
    private fun listingPage(): String {
        val rows = listedFiles().joinToString("\n") { file ->
            val size = file.sizeBytes?.let { " (${it} B)" }.orEmpty()
            "<li><a href=\"/files/${file.id}\" download>${html(file.name)}</a>$size</li>"
        }
        // The page's script uploads the picked files one after another to /upload, with each name
        // URL-encoded into the query, and shows each reply's status.
        return """
            |<!doctype html>
            |<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            |<title>互联 · Link</title></head><body>
            |<h1>互联 · Link</h1>
            |<h2>共享文件 · Shared files</h2>
            |<ul>${rows.ifEmpty { "<li>—</li>" }}</ul>
            |<h2>发送到手机 · Send to phone</h2>
            |<input type="file" id="pick" multiple> <button onclick="send()">发送 · Send</button>
            |<p id="status"></p>
            |<script>
            |async function send() {
            |  const status = document.getElementById('status');
            |  for (const file of document.getElementById('pick').files) {
            |    status.textContent = file.name + ' …';
            |    const reply = await fetch('/upload?name=' + encodeURIComponent(file.name), {method: 'POST', body: file});
            |    status.textContent = file.name + ': ' + (reply.ok ? '✓' : reply.status);
            |  }
            |}
            |</script>
            |</body></html>
            |""".trimMargin()
    }

    /**
     * The peer-address fallback can be empty; such a name is not stored.
     */
    private fun rememberComputer(name: String) {
        if (name.isEmpty()) return
        synchronized(lock) {
            trustedComputers[name.lowercase()] = TrustedComputer(name, System.currentTimeMillis())
        }
        // Each connection rewrites the whole list. apply stores it in the background, so this call
        // does not wait for the disk.
        saveTrustedComputers()
        publishTrustedComputers()
    }

    private fun loadTrustedComputers(): List<LinkTrustedComputer> {
        val text = prefs.getString(KEY_TRUSTED_COMPUTERS, null) ?: return emptyList()
        // Text that cannot be parsed, or is not a JSON array, gives an empty list instead of an
        // error.
        val items = runCatching { JsonMini.parse(text).asArray()?.items }.getOrNull().orEmpty()
        return items.mapNotNull { item ->
            val entry = item.asObject() ?: return@mapNotNull null
            // Entries without a non-blank name are skipped, and a missing or non-numeric
            // lastSeenMs becomes 0.
            val name = entry["name"]?.asString()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            LinkTrustedComputer(name, (entry["lastSeenMs"] as? JsonValue.JNumber)?.value?.toLong() ?: 0L)
        }.sortedWith(LoadTrustedComputerNameComparator())
    }

    private fun saveTrustedComputers() {
        // A sorted copy is taken under the lock, and the JSON is built outside it; names are
        // quoted through JsonMini.quote.
        val computers = synchronized(lock) { trustedComputers.values.sortedWith(SaveTrustedComputerNameComparator()) }
        val json = computers.joinToString(",", "[", "]") { computer ->
            "{\"name\":${JsonMini.quote(computer.name)},\"lastSeenMs\":${computer.lastSeenMs}}"
        }
        prefs.edit().putString(KEY_TRUSTED_COMPUTERS, json).apply()
    }

    private fun publishTrustedComputers() {
        val computers = synchronized(lock) {
            trustedComputers.values.map { LinkTrustedComputer(it.name, it.lastSeenMs) }
        }.sortedWith(PublishTrustedComputerNameComparator())
        mutableState.update { it.copy(trustedComputers = computers) }
    }

    /** Reads the inbox directory, newest first; an inbox file's id is its name. */
    private fun refreshReceivedFiles() {
        // listFiles returns null when the directory does not exist yet, and the list is then
        // empty.
        val files = inboxDir.listFiles().orEmpty()
            .filter { it.isFile }
            .sortedWith(LastModifiedDescendingComparator())
            .map { file -> LinkReceivedFile(file.name, file.name, file.length(), file.lastModified()) }
        mutableState.update { it.copy(receivedFiles = files) }
    }

    private fun uniqueInboxFile(name: String): File {
        // Only a dot after the first character starts an extension. A taken "photo.jpg" gives
        // "photo (2).jpg", then "photo (3).jpg", and "README" gives "README (2)".
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        val base = name.substring(0, dot)
        val extension = name.substring(dot)
        var candidate = File(inboxDir, name)
        var number = 2
        while (candidate.exists()) {
            candidate = File(inboxDir, "$base ($number)$extension")
            number++
        }
        return candidate
    }

    /**
     * If the preferred port cannot be bound, port 0 lets the system pick any free one. A
     * preferredPort of 0 already does that on the first try.
     */
    private fun openServer(): ServerSocket {
        val address = bindInetAddress()
        return try {
            ServerSocket(preferredPort, BACKLOG, address)
        } catch (_: IOException) {
            ServerSocket(0, BACKLOG, address)
        }
    }

    /** Null binds to every interface. */
    private fun bindInetAddress(): InetAddress? = bindAddress?.let(InetAddress::getByName)

    /**
     * An explicit bind address that is not the wildcard is announced as it is. Otherwise the first
     * IPv4 site-local address on an interface that is up and not loopback is used, and if there is
     * none, the loopback address.
     */
    private fun announcedHost(): String {
        val bound = bindInetAddress()
        if (bound != null && !bound.isAnyLocalAddress) return bound.hostAddress.orEmpty()
        val lan = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        }.getOrNull()
        return (lan ?: InetAddress.getLoopbackAddress()).hostAddress.orEmpty()
    }

    /**
     * Bytes are read one at a time until CRLFCRLF, with matched counting the progress: '\r' gives
     * 1, '\n' 2, '\r' 3, '\n' 4, and any other byte resets it. The body is left unread in the
     * stream. End of stream or more than 16 KiB of header returns null, which is answered with
     * 400.
     */
    private fun readRequest(input: InputStream): LinkRequest? {
        val head = ByteArrayOutputStream()
        var matched = 0
        while (matched < 4) {
            val next = input.read()
            if (next < 0 || head.size() >= MAX_HEAD_BYTES) return null
            head.write(next)
            matched = when {
                next == '\r'.code -> if (matched == 2) 3 else 1
                next == '\n'.code && (matched == 1 || matched == 3) -> matched + 1
                else -> 0
            }
        }
        // The request line is split on spaces and must have method, target and version; header
        // lines without a colon are dropped.
        val lines = head.toString(Charsets.ISO_8859_1.name()).split("\r\n")
        val parts = lines.first().split(' ')
        if (parts.size < 3) return null
        val target = parts[1]
        // A query pair without '=' gets an empty value, and when a key repeats, the last pair
        // wins.
        val query = target.substringAfter('?', "")
            .split('&')
            .filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val headers = lines.drop(1)
            .filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        return LinkRequest(parts[0].uppercase(), decode(target.substringBefore('?')), query, headers)
    }

    /**
     * URLDecoder also turns '+' into a space. A malformed percent escape makes it throw, and the
     * raw text is kept instead.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault(value)

    private fun respondText(output: OutputStream, status: Int, reason: String, text: String) {
        respond(output, status, reason, "text/plain; charset=utf-8", text.toByteArray(Charsets.UTF_8))
    }

    private fun respond(output: OutputStream, status: Int, reason: String, contentType: String, body: ByteArray) {
        writeHead(output, status, reason, contentType, body.size.toLong())
        output.write(body)
    }

    /** Without a length the body runs until the connection closes. */
    private fun writeHead(
        output: OutputStream,
        status: Int,
        reason: String,
        contentType: String,
        contentLength: Long?,
        extraHeaders: List<Pair<String, String>> = emptyList(),
    ) {
        // Every response closes the connection, which matches one request per connection.
        val head = buildString {
            append("HTTP/1.1 $status $reason\r\n")
            append("Content-Type: $contentType\r\n")
            if (contentLength != null) append("Content-Length: $contentLength\r\n")
            extraHeaders.forEach { (name, value) -> append("$name: $value\r\n") }
            append("Connection: close\r\n\r\n")
        }
        output.write(head.toByteArray(Charsets.ISO_8859_1))
    }

    private fun contentDisposition(name: String): String {
        // The quoted filename is a printable-ASCII fallback, and filename* carries the real UTF-8
        // name. URLEncoder writes a space as '+', which is changed to %20, so "a b.txt" gives
        // filename="a b.txt" and filename*=UTF-8''a%20b.txt.
        val ascii = name.map { if (it.code in 0x20..0x7e && it != '"' && it != '\\') it else '_' }.joinToString("")
        val encoded = URLEncoder.encode(name, Charsets.UTF_8.name()).replace("+", "%20")
        return "attachment; filename=\"$ascii\"; filename*=UTF-8''$encoded"
    }

    private fun html(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Only IPv6 text contains ':', and a URL needs it in brackets.
     */
    private fun hostForUrl(host: String): String = if (':' in host) "[$host]" else host

    /** A name safe as an inbox file name and in the listing lines. */
    internal fun safeFilename(name: String): String {
        // Control characters, DEL and \/:*?"<>| become '_'. Leading dots are then removed after a
        // trim, so "../x" becomes "_x", and the result is cut to 120 characters and trimmed again.
        val cleaned = name
            .map { if (it < ' ' || it == '\u007f' || it in "\\/:*?\"<>|") '_' else it }
            .joinToString("")
            .trim()
            .trimStart('.')
            .take(120)
            .trim()
        // A name made only of dots or spaces ends up empty and falls back to the default name.
        return cleaned.ifEmpty { "文件" }
    }

    /** The provider's type when it reads as `type/subtype`, else a generic binary type. */
    internal fun safeMimeType(mimeType: String?): String =
        mimeType?.trim()?.lowercase()?.takeIf { MIME_TYPE.matches(it) } ?: "application/octet-stream"

    companion object {
        /** The port tried first when the link starts. */
        const val DEFAULT_PORT = 48_620
        const val DISCOVERY_PROBE = "GATHER-LINK-DISCOVER"
        const val DISCOVERY_ANSWER = "GATHER-LINK-HERE"
        /**
         * Lowercase because readRequest lowercases every header name it stores.
         */
        const val COMPUTER_HEADER = "x-gather-computer"
        private const val PREFS_NAME = "gather_link"
        private const val KEY_TRUSTED_COMPUTERS = "trusted_computers"
        private const val BACKLOG = 16
        private const val READ_TIMEOUT_MS = 30_000
        /**
         * The limit on the request line plus headers; a longer head is refused with 400.
         */
        private const val MAX_HEAD_BYTES = 16 * 1024
        /**
         * Only lowercase characters are allowed because safeMimeType lowercases the provider's
         * type before it matches against this pattern.
         */
        private val MIME_TYPE = Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
    }
}
