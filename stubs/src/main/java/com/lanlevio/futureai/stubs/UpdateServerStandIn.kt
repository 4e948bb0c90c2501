/*
 * Stands in for the app's update website: the host of the update manifest
 * (/updates/ai/android/formal.json and internal-dev.json, in the format GitHubReleaseParser reads)
 * and the download host of the APK (/downloads/ai/android/<version>/<file>.apk). It is a JDK
 * HttpServer bound to 127.0.0.1 on the port it is given (0 = any free port).
 *
 * The APK it serves is made at start: a zip with a stand-in manifest, filler code bytes and the
 * signer certificate under META-INF, so its SHA-256 (apkSha256) and its signer
 * (signerCertificate) are known to the run. Robolectric does not parse APK signatures, so a run
 * registers signerCertificate as the signer of both the installed app and the downloaded archive
 * (ShadowPackageManager) and the app's signer check then compares them for real.
 *
 * Downloads answer Range requests the way the app's downloader expects: "bytes=N-" gives 206 with
 * Content-Range "bytes N-last/size", a start at or past the end gives 416 (Content-Range with "*"
 * and the size).
 * For the error paths a run can announce another hash (advertisedSha256) or cut the next download
 * after some bytes (truncateNextDownloadAt). Every request is logged in requests.
 *
 * Start (exec.arguments, not exec.args, which the build's own exec step would take):
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
 *   -Dexec.mainClass=com.lanlevio.futureai.stubs.UpdateServerStandInKt -Dexec.arguments=0,1.8.3,183
 */
package com.lanlevio.futureai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

class UpdateServerStandIn(
    port: Int = 0,
    val versionName: String = "1.8.3",
    val versionCode: Int = 183,
    val packageName: String = "com.lanlevio.futureai",
    apkFillerBytes: Int = 1_200_000,
) : AutoCloseable {
    /** One served request: method, path, the Range header (or null) and the status sent. */
    data class Request(val method: String, val path: String, val range: String?, val status: Int)

    /** The DER bytes the stand-in APK names as its signing certificate. */
    val signerCertificate: ByteArray = ("FutureAI update stand-in signer; CN=127.0.0.1; " +
        "this certificate only identifies the stand-in's APK").toByteArray()

    val apkFileName = "futureai-$versionName.apk"
    val apkBytes: ByteArray = makeApk(apkFillerBytes)
    val apkSha256: String = sha256Hex(apkBytes)

    /** The hash the manifest announces; set another value to serve a package that fails the check. */
    @Volatile
    var advertisedSha256: String = apkSha256

    /** When set, the next APK response stops after this absolute byte offset and the connection drops. */
    @Volatile
    var truncateNextDownloadAt: Long? = null

    /** Release notes of the served release, in the bilingual form the app localizes. */
    var notes: String = "## 中文\n- 更新检查改用网站清单\n- 下载支持断点续传\n## English\n- Update checks read the website manifest\n- Downloads resume where they stopped"

    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "update-stand-in").apply { isDaemon = true } }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val manifestUrl: String get() = "$baseUrl/updates/ai/android/formal.json"
    val internalManifestUrl: String get() = "$baseUrl/updates/ai/android/internal-dev.json"
    val apkUrl: String get() = "$baseUrl/downloads/ai/android/$versionName/$apkFileName"

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (_: IOException) {
                // The client went away or the response was cut on purpose.
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** The manifest as served: one formal release with the APK of this stand-in. */
    fun manifestJson(): String = """
        {"releases":[{
          "tag":${quote("v$versionName")},
          "versionName":${quote(versionName)},
          "versionCode":$versionCode,
          "channel":"FORMAL",
          "prerelease":false,
          "publishedAt":"2025-06-01T08:00:00Z",
          "notes":${quote(notes)},
          "apk":{"fileName":${quote(apkFileName)},"url":${quote(apkUrl)},"sha256":${quote(advertisedSha256)},"sizeBytes":${apkBytes.size}}
        }]}
    """.trimIndent()

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val range = exchange.requestHeaders.getFirst("Range")
        fun log(status: Int) {
            requests += Request(method, path, range, status)
        }
        when {
            method != "GET" -> {
                log(405)
                exchange.sendResponseHeaders(405, -1)
            }
            path == "/updates/ai/android/formal.json" || path == "/updates/ai/android/internal-dev.json" -> {
                val body = manifestJson().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                log(200)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            path == "/downloads/ai/android/$versionName/$apkFileName" -> serveApk(exchange, range, ::log)
            else -> {
                log(404)
                exchange.sendResponseHeaders(404, -1)
            }
        }
    }

    private fun serveApk(exchange: HttpExchange, range: String?, log: (Int) -> Unit) {
        val size = apkBytes.size.toLong()
        val start = range?.let { Regex("^bytes=(\\d+)-\\d*$").find(it.trim())?.groupValues?.get(1)?.toLongOrNull() }
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (start != null && start >= size) {
            exchange.responseHeaders.add("Content-Range", "bytes */$size")
            log(416)
            exchange.sendResponseHeaders(416, -1)
            return
        }
        val from = start ?: 0L
        val status = if (start != null) 206 else 200
        if (start != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
        log(status)
        exchange.sendResponseHeaders(status, size - from)
        val cutAt = truncateNextDownloadAt?.also { truncateNextDownloadAt = null }
        val end = if (cutAt != null && cutAt in (from + 1) until size) cutAt else size
        val out = exchange.responseBody
        out.write(apkBytes, from.toInt(), (end - from).toInt())
        out.flush()
        // A cut response closes with bytes missing, which drops the connection mid-body.
        out.close()
    }

    /** A zip laid out like an APK; the same arguments give the same bytes. */
    private fun makeApk(fillerBytes: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        ZipOutputStream(buffer).use { zip ->
            fun entry(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name).apply { time = 1_735_689_600_000L })
                zip.write(bytes)
                zip.closeEntry()
            }
            entry(
                "AndroidManifest.xml",
                """<manifest package="$packageName" android:versionCode="$versionCode" android:versionName="$versionName"/>""".toByteArray(),
            )
            entry("classes.dex", Random(versionCode).nextBytes(fillerBytes))
            entry("META-INF/CERT.RSA", signerCertificate)
        }
        return buffer.toByteArray()
    }

    companion object {
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun quote(value: String): String = buildString {
            append('"')
            value.forEach { c ->
                when (c) {
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
                }
            }
            append('"')
        }
    }
}

/** Arguments: [port (0 = any free)] [versionName] [versionCode]. Runs until stopped. */
fun main(args: Array<String>) {
    val server = UpdateServerStandIn(
        port = args.getOrNull(0)?.toIntOrNull() ?: 0,
        versionName = args.getOrNull(1) ?: "1.8.3",
        versionCode = args.getOrNull(2)?.toIntOrNull() ?: 183,
    )
    println("Update stand-in on ${server.baseUrl}")
    println("manifest: ${server.manifestUrl}")
    println("apk: ${server.apkUrl} (${server.apkBytes.size} bytes)")
    println("apk sha256: ${server.apkSha256}")
    println("signer sha256: ${UpdateServerStandIn.sha256Hex(server.signerCertificate)}")
    println("Point the app at it: SharedPreferences \"update_install_flow\", key \"manifest_url\" = ${server.manifestUrl}")
    Thread.currentThread().join()
}
