// Stand-in for the launcher server (https://launcher.gamehub.example) and the file CDN
// (https://downloads.example), which can't be had here: one HTTPS server on this machine's port 443
// (src/test/hosts points both names here; the certificate is the build's target/stand-in.p12). It
// builds its answers from what it is handed: the APK and its version, and the game files, which it
// zips and lists with their zip sizes and Adler-32 checksums.
package com.solrinia.standin

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.zip.Adler32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer(
    private val versionName: String,
    private val apkFileName: String = "game.apk",
    private val apk: ByteArray = ByteArray(0),
    /** Game files by the path the game reads them at, relative to its files folder. */
    gameFiles: Map<String, ByteArray> = emptyMap(),
    /** Answers 500 to every request, as a failing server would. */
    private val failing: Boolean = false
) {
    private val zips = gameFiles.entries.associate { (path, content) -> "$path.zip" to zip(path, content) }
    private val fileList = gameFiles.entries.map { (path, content) ->
        mapOf("filePath" to "$path.zip", "zipSize" to zips.getValue("$path.zip").size, "hash" to adler32(content))
    }
    private val server = MockWebServer()

    /** The paths asked for, in order. */
    val requestedPaths = mutableListOf<String>()

    fun start(): StandInServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server.useHttps(sslContext.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        synchronized(requestedPaths) { requestedPaths.add(path) }
        if (failing) return MockResponse().setResponseCode(500)
        return when {
            path == "/api/launcher/apk" -> json(
                mapOf("versionName" to versionName, "fileName" to apkFileName, "fileUrl" to "https://downloads.example/apk/$apkFileName")
            )
            path == "/api/launcher/game" -> json(mapOf("files" to fileList))
            // A real link takes a while: the APK comes 64 KiB a second and each zip after a second,
            // so the download screens show their progress.
            path == "/apk/$apkFileName" -> MockResponse().setBody(Buffer().write(apk)).throttleBody(64 * 1024, 1, TimeUnit.SECONDS)
            path.startsWith("/cdn/gamecache/zip/") -> zips[path.removePrefix("/cdn/gamecache/zip/")]
                ?.let { MockResponse().setBody(Buffer().write(it)).setBodyDelay(1100, TimeUnit.MILLISECONDS) }
                ?: MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    private fun zip(path: String, content: ByteArray): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry(path.substringAfterLast("/")))
            it.write(content)
            it.closeEntry()
        }
        return bytes.toByteArray()
    }

    private fun adler32(content: ByteArray) = Adler32().apply { update(content) }.value
}
