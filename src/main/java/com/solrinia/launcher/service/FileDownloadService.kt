/*
 * Downloads a list of zip archives named in the start intent into the app's external cache folder
 * and can then unpack them into the external files folder, reporting progress through LiveData and
 * a foreground notification. onStartCommand parses the list, sums the archive sizes and hands
 * URL/path pairs from prepareDownloadTasks to downloadFiles on an IO coroutine; failed pairs are
 * retried by a recursive pass after a pause. A client in the same process gets the instance
 * through LocalBinder and observes the four LiveData streams. startUnzipProcess reads the same
 * files list and expects the archives in the cache folder. Finishing the last unzip clears the
 * cache and stops the service.
 */
package com.solrinia.launcher.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.StatFs
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solrinia.launcher.data.DownloadState
import com.solrinia.launcher.data.FileInfo
import com.solrinia.launcher.data.UnzipState
import com.solrinia.launcher.utils.toListModel
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission.OWNER_READ
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileDownloadService : Service() {

    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * One id serves the foreground notification and every progress update, so each update replaces
     * the last; the completion notice uses the next id so deleteNotification does not remove it.
     */
    private val notificationId = 1
    /**
     * Filled once per instance in onStartCommand; its size is the target for both completion
     * counters, and while it is non-empty a second start is ignored.
     */
    private val files = ArrayList<FileInfo>()
    /**
     * Sum of zipSize over files, in bytes; the denominator for the first pass's percentage.
     */
    private var totalSize = 0.0
    /**
     * Time of the last progress emission, shared across files and retry passes, so the one-second
     * throttle carries over file boundaries.
     */
    private var lastTime = System.currentTimeMillis()
    /**
     * Incremented only after a file is fully written; skipped and not-found files never add to it.
     */
    private var downloadedFilesCount = 0
    private var unzippedFilesCount = 0
    /**
     * Empty when the intent has no "apiUrl" extra; prepareDownloadTasks prefixes it to every
     * archive URL.
     */
    private var apiUrl = ""

    // LiveData для обновления состояния загрузки и разархивации
    private val downloadLiveData = MutableLiveData<DownloadState>()
    private val unzipLiveData = MutableLiveData<UnzipState>()
    private val allDownloadedLiveData = MutableLiveData<Boolean>()
    private val allUnzippedLiveData = MutableLiveData<Boolean>()

    val downloadState: LiveData<DownloadState> get() = downloadLiveData
    val unzipState: LiveData<UnzipState> get() = unzipLiveData
    val allDownloadedState: LiveData<Boolean> get() = allDownloadedLiveData
    val allUnzippedState: LiveData<Boolean> get() = allUnzippedLiveData

    /**
     * Returns the running instance itself, so the client works with the service object directly
     * rather than through IPC.
     */
    inner class LocalBinder : Binder() {
        fun getService(): FileDownloadService = this@FileDownloadService
    }

    private val binder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        // The builder must exist before startForeground, which posts its first build.
        notificationBuilder = notificationBuilder()

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The "download_channel" channel must be created before the foreground notification is
        // posted, since notifications on an unknown channel are not shown on Android 8 and later.
        createNotificationChannel()
        // In the foreground, so the system keeps the download going after the user leaves the app.
        startForeground(notificationId, notificationBuilder.build())
    }

    /**
     * Deletes everything under the cache folder, so archives that are partly downloaded or not yet
     * unpacked are lost when the service ends.
     */
    override fun onDestroy() {
        deleteNotification()
        clearCacheFolder()
        stopSelf()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while this run's files are still being fetched (the screen was recreated) adds
        // nothing.
        if (files.isNotEmpty()) return START_NOT_STICKY
        // Получаем данные из интента
        apiUrl = intent?.getStringExtra("apiUrl").orEmpty()
        // The "files" extra is a serialized list turned into FileInfo by toListModel; entries
        // whose path would resolve outside the cache folder, or onto the folder itself, are
        // dropped, so every later path stays inside it.
        intent?.getStringExtra("files")?.let {
            files.addAll(
                it.toListModel(FileInfo::class.java).filter { info ->
                    isInsideDownloadPath(info.filePath)
                }
            )
        }

        // Example: archives of 300 and 700 bytes give totalSize 1000.0.
        totalSize = files.sumOf { it.zipSize.toDouble() }
        lastTime = System.currentTimeMillis()

        // Runs only on the first start of an instance, because of the isNotEmpty check above.
        startDownloadProcess()
        return START_NOT_STICKY
    }

    private fun startDownloadProcess() {
        val filesToDownload = prepareDownloadTasks(files)
        // A new scope on the IO dispatcher keeps network and disk work off the main thread, so
        // onStartCommand returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            downloadFiles(filesToDownload)
        }
    }

    /**
     * Downloads the pairs one after another. donwloadedData and totalSize start each pass's own
     * progress count: the first call uses 0 and the full total, and a retry pass uses 0 and the
     * total of the failed files.
     */
    private suspend fun downloadFiles(
        fileUrlsAndPaths: List<Pair<String, String>>,
        donwloadedData: Double = 0.0,
        totalSize: Double = this.totalSize
    ) {
        var downloadedSize = donwloadedData
        var failedDownloads = mutableListOf<Pair<String, String>>()

        for ((url, path) in fileUrlsAndPaths) {
            // Looks up the FileInfo whose cache path equals this path and requires its zipSize
            // free; with no match it requires 0 bytes and passes. A file without room is reported
            // with an error and skipped, never retried.
            if (!hasEnoughSpace(files.find { baseDownloadPath() + it.filePath == path }?.zipSize ?: 0L)) {
                withContext(Dispatchers.Main) {
                    downloadLiveData.value = DownloadState(
                        fileName = path,
                        speed = "",
                        downloadedSize = formatSize(downloadedSize),
                        totalSize = formatSize(totalSize),
                        progressPercent = 0,
                        error = "Недостаточно места для загрузки файла: $path"
                    )
                }
                continue
            }
            try {
                val file = File(path)
                // filePath may contain subfolders, so parent folders are created first.
                file.parentFile?.mkdirs()

                val connection = URL(url).openConnection() as HttpURLConnection
                connection.inputStream.use { input ->
                    BufferedInputStream(input).use { bis ->
                        FileOutputStream(file).use { fos ->
                            val buffer = ByteArray(4 * 1024)
                            var bytesRead: Int
                            var bytesReadSinceLastUpdate = 0L

                            // Читаем данные из потока и сохраняем в файл
                            while (bis.read(buffer).also { bytesRead = it } != -1) {
                                fos.write(buffer, 0, bytesRead)
                                downloadedSize += bytesRead
                                bytesReadSinceLastUpdate += bytesRead

                                val currentTime = System.currentTimeMillis()
                                val timeElapsed = currentTime - lastTime

                                // Example: 2,097,152 bytes read over 1000 ms give a speed of
                                // 2,097,152 B/s, shown as "2.00 MB/s"; 250 of 1000 bytes give 25
                                // percent.
                                if (timeElapsed >= 1000) {
                                    val speed = (bytesReadSinceLastUpdate * 1000 / timeElapsed)
                                    // Measured against this pass's totalSize, so on a retry pass
                                    // the percentage starts again from 0.
                                    val progressPercent = ((downloadedSize / totalSize) * 100).toInt()

                                    val state = DownloadState(
                                        fileName = file.name.removeSuffix(".zip"),
                                        speed = formatSpeed(speed),
                                        downloadedSize = formatSize(downloadedSize),
                                        totalSize = formatSize(totalSize),
                                        progressPercent = progressPercent
                                    )

                                    // LiveData.value must be set on the main thread, hence the
                                    // switch.
                                    withContext(Dispatchers.Main) {
                                        downloadLiveData.value = state
                                        updateDownloadNotification(state)
                                    }

                                    // Reset only after an emission, so the byte count always
                                    // covers the whole interval used in the speed division.
                                    lastTime = currentTime
                                    bytesReadSinceLastUpdate = 0L
                                }
                            }

                            Files.setPosixFilePermissions(file.toPath(), setOf(OWNER_READ, OWNER_WRITE))
                        }
                    }
                }

                // Compared against the full files list rather than this pass's list, so the retry
                // pass that fetches the last missing file also sets the flag.
                downloadedFilesCount++
                if (downloadedFilesCount == files.size) {
                    withContext(Dispatchers.Main) {
                        allDownloadedLiveData.value = true
                    }
                }
            } catch (e: FileNotFoundException) {
                // The server has no such file (404 or 410): a retry can't fetch it, so it is an error.
                withContext(Dispatchers.Main) {
                    // The file is not counted or retried, so allDownloadedState is not set in this
                    // run.
                    downloadLiveData.value = DownloadState(
                        fileName = path,
                        speed = "",
                        downloadedSize = formatSize(downloadedSize),
                        totalSize = formatSize(totalSize),
                        progressPercent = 0,
                        error = "Файл не найден на сервере: $url"
                    )
                }
            } catch (e: Exception) {
                // Any other failure, such as a dropped connection, queues the pair for the next
                // pass, where FileOutputStream truncates the partial file and writes from the
                // start.
                e.printStackTrace()
                failedDownloads.add(url to path)
            }
        }

        if (failedDownloads.isNotEmpty()) {
            // newTotal adds the zipSize of every FileInfo whose filePath occurs in a failed URL;
            // two failed 400-byte archives give 800.0.
            var newTotal = 0.0
            downloadedSize = 0.0
            failedDownloads.map {
                newTotal += files.find { info ->
                    it.first.contains(info.filePath)
                }?.zipSize?.toDouble() ?: 0.0
            }

            try {
                withContext(Dispatchers.IO) {
                    // Pauses 5 seconds before the next pass.
                    delay(5000)
                }
            } catch (e: InterruptedException) {
                Log.e("MultiFileDownloader", e.message.toString())
                e.printStackTrace()
            }
            // Passes repeat until one ends with no failures.
            downloadFiles(failedDownloads, downloadedSize, newTotal)
        }
    }

    /**
     * Unpacks the archives one by one in a single IO coroutine. Example: filePath "maps/a.zip" is
     * read from the cache folder as maps/a.zip and written to files/maps/a in the same app folder.
     */
    fun startUnzipProcess() {
        CoroutineScope(Dispatchers.IO).launch {
            updateUnzipperNotification()
            for (file in files) {
                val path = baseDownloadPath() + file.filePath
                unzipFile(
                    path,
                    "${getExternalFilesDir(null)?.parentFile}/files/${file.filePath}".removeSuffix(".zip")
                )
            }
        }
    }

    /**
     * The parent of getExternalFilesDir(null) is the app's external folder, so this "cache/" sits
     * beside "files/".
     */
    private fun baseDownloadPath(): String {
        return "${getExternalFilesDir(null)?.parentFile}/cache/"
    }

    private fun isInsideDownloadPath(relativePath: String): Boolean {
        val base = File(baseDownloadPath()).canonicalFile
        val target = File(baseDownloadPath() + relativePath).canonicalFile
        // Canonical paths resolve "..", so "../x.zip" lands outside the base and is rejected; an
        // empty path resolves to the base itself and fails the inequality.
        return target != base && target.toPath().startsWith(base.toPath())
    }

    /**
     * Checks the volume holding the external files folder; a size of 0 always passes.
     */
    private fun hasEnoughSpace(fileSize: Long): Boolean {
        val directory = getExternalFilesDir(null)
        val stat = StatFs(directory?.path)
        val availableBytes = stat.availableBytes
        return availableBytes >= fileSize
    }

    // Подготовка списка задач для загрузки
    private fun prepareDownloadTasks(files: List<FileInfo>): List<Pair<String, String>> {
        val fileUrlsAndPaths = ArrayList<Pair<String, String>>()

        for (file in files) {
            val fileName = file.filePath
            // Both the URL and the local path end in the same filePath; the space check and the
            // retry total rely on this to match a pair back to its FileInfo.
            val url = "$apiUrl/cdn/gamecache/zip/$fileName"
            fileUrlsAndPaths.add(url to "${baseDownloadPath()}$fileName")
        }

        return fileUrlsAndPaths
    }

    /**
     * Thresholds are strict, so exactly 1024 prints "1024 B/s" while 1536 prints "1.50 KB/s".
     */
    private fun formatSpeed(bytesPerSecond: Long): String {
        return when {
            bytesPerSecond > 1024 * 1024 * 1024 -> String.format(
                "%.2f GB/s",
                bytesPerSecond / (1024.0 * 1024.0 * 1024)
            )

            bytesPerSecond > 1024 * 1024 -> String.format(
                "%.2f MB/s",
                bytesPerSecond / (1024.0 * 1024)
            )

            bytesPerSecond > 1024 -> String.format("%.2f KB/s", bytesPerSecond / 1024.0)
            else -> "$bytesPerSecond B/s"
        }
    }

    /**
     * Same thresholds as formatSpeed, but for Double; 512.0 prints "512.0 B". String.format uses
     * the default locale, so the decimal separator may be a comma.
     */
    private fun formatSize(bytes: Double): String {
        return when {
            bytes > 1024 * 1024 * 1024 -> String.format(
                "%.2f GB",
                bytes / (1024 * 1024 * 1024)
            )

            bytes > 1024 * 1024 -> String.format(
                "%.2f MB",
                bytes / (1024 * 1024)
            )

            bytes > 1024 -> String.format("%.2f KB", bytes / 1024)
            else -> "$bytes B"
        }
    }

    private fun unzipFile(zipFilePath: String, filePath: String) {
        try {
            ZipFile(zipFilePath).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    val entryDestination = File(filePath)
                    // Directory entries are skipped; the folders a file needs come from mkdirs
                    // below.
                    if (entry.isDirectory) {
                        return@forEach
                    } else {
                        entryDestination.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(entryDestination).use { output ->
                                input.copyTo(output)
                            }
                        }
                        Files.setPosixFilePermissions(
                            entryDestination.toPath(),
                            setOf(OWNER_READ, OWNER_WRITE)
                        )
                    }
                }
            }
            // The archive is deleted only after every entry is extracted; on an exception it stays
            // and the counter is not incremented, so the completion block does not run.
            File(zipFilePath).delete()
            CoroutineScope(Dispatchers.Main).launch {
                unzipLiveData.value = UnzipState(zipFilePath, true, "")
            }
            ++unzippedFilesCount
            // The completion block on the main thread posts the final notice before removing the
            // progress one, then empties the cache and stops the service.
            if (unzippedFilesCount == files.size) {
                CoroutineScope(Dispatchers.Main).launch {
                    allUnzippedLiveData.value = true
                    showCompletionNotification()
                    deleteNotification()
                    clearCacheFolder()
                    stopSelf()
                }
            }
        } catch (e: Exception) {
            CoroutineScope(Dispatchers.Main).launch {
                unzipLiveData.value =
                    UnzipState(zipFilePath, false, "Error unzipping file: ${e.message}")
            }
        }
    }

    /**
     * Deletes the folder's contents but keeps the folder itself.
     */
    private fun clearCacheFolder() {
        val cacheFolder = File(baseDownloadPath())
        if (cacheFolder.exists()) {
            if (cacheFolder.isDirectory) {
                val files = cacheFolder.listFiles()
                files?.forEach {
                    it.deleteRecursively()
                }
            }
        }
    }

    private fun showCompletionNotification() {
        // A SecurityException from posting is caught, and the completion notice is then not shown.
        try {
            val builder = NotificationCompat.Builder(this, "download_channel")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Загрузка завершена")
                .setContentText("Пора начинать играть")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)

            with(NotificationManagerCompat.from(this)) {
                notify(notificationId + 1, builder.build())
            }
        } catch (e: SecurityException) {
        }
    }

    private fun deleteNotification() {
        // STOP_FOREGROUND_REMOVE takes the service out of the foreground and removes its
        // notification; the cancel clears a notification left under the same id.
        stopForeground(STOP_FOREGROUND_REMOVE)
        notificationManager.cancel(notificationId)
    }

    private fun updateDownloadNotification(state: DownloadState) {
        // The shared builder is rebuilt on each update; setOnlyAlertOnce keeps these updates
        // silent.
        notificationBuilder.setProgress(100, state.progressPercent, false)
        notificationBuilder.setContentText(
            "${state.downloadedSize} из ${state.totalSize} | " +
                    "(скорость: ${state.speed})"
        )
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun updateUnzipperNotification() {
        // An indeterminate bar, since unpacking reports no progress.
        notificationBuilder.setProgress(100, 100, true)
        notificationBuilder.setContentText("Распаковка файлов...")
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * The channel id must match the one registered in createNotificationChannel.
     */
    private fun notificationBuilder() =
        NotificationCompat.Builder(this, "download_channel")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Загрузка игры")
            .setContentText("Скачиваем файлы...")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, false)

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "download_channel",
            "Загрузка игры",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Нотификации загрузки игры"
        }
        // Creating a channel that already exists leaves it in place, so calling this on every
        // onCreate is harmless.
        notificationManager.createNotificationChannel(channel)
    }
}
