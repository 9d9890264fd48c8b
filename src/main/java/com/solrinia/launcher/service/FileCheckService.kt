/*
 * Started by ObjectFileCheck; on a background thread it hashes each unzipped game file and keeps
 * the entries whose hash differs from the stored one, then stops itself.
 */
package com.solrinia.launcher.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.solrinia.launcher.storage.Storage
import com.solrinia.launcher.utils.CalculateHash
import java.io.File
import kotlin.concurrent.thread

/**
 * Compares each game file on disk with the stored game info and stores the files to fetch.
 */
class FileCheckService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        thread {
            val filesToDownload = Storage.getGameFileInfo(this).files.filter {
                // A missing file hashes to -1, as CalculateHashTest shows, so it differs from a
                // real stored hash and is listed.
                CalculateHash.calculateAdler32Hash(File(unzippedPath(it.filePath))) != it.hash
            }
            Storage.saveDownloadFiles(this, filesToDownload)
            // Stops only if no later start arrived, so an overlapping run keeps the service alive.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    // Where FileDownloadService.startUnzipProcess puts the file, by the same formula.
    private fun unzippedPath(filePath: String) =
        "${getExternalFilesDir(null)?.parentFile}/files/$filePath".removeSuffix(".zip")
}
