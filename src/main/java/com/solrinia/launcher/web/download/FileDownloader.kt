/*
 * Streams the response in 64 KiB chunks on a new thread, posting a progress pair after every chunk
 * and a completion call once both streams are closed.
 */
package com.solrinia.launcher.web.download

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Fetches fileUrl into destinationFile off the main thread. onProgress gets (bytes so far, length)
 * and onComplete runs at the end, both on the main thread.
 */
class FileDownloader(
    private val context: Context,
    private val fileUrl: String,
    private val destinationFile: String,
    private val onProgress: (Pair<Long, Long>) -> Unit,
    private val onComplete: () -> Unit
) {
    fun downloadFile() {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        thread {
            val file = File(destinationFile)
            // Creates missing folders for nested paths such as data/a.txt.
            file.parentFile?.mkdirs()
            val connection = URL(fileUrl).openConnection() as HttpURLConnection
            // This is -1 when the server sends no length, so the second value of each progress
            // pair can be -1.
            val length = connection.contentLengthLong
            var downloaded = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        // A fresh val per chunk, so each posted callback sees its own count rather
                        // than the final one.
                        val progress = downloaded to length
                        mainExecutor.execute { onProgress(progress) }
                    }
                }
            }
            mainExecutor.execute { onComplete() }
        }
    }
}
