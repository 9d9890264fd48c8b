/*
 * Downloads an APK described by the intent extras into the app's external downloads folder.
 * Progress is shown both on screen and in a notification. The file is then handed to the system
 * package installer through a FileProvider content URI. onCreate reads the extras, creates the
 * notification channel, and starts the download, in that order. The install step runs only from
 * the downloader's completion callback.
 */
package com.solrinia.launcher.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.solrinia.game.databinding.LauncherLoadGameActivityBinding
import com.solrinia.launcher.common.BaseActivity
import com.solrinia.launcher.data.LastApkFileInfo
import com.solrinia.launcher.utils.toModel
import com.solrinia.launcher.web.download.FileDownloader
import java.io.File
import kotlin.system.exitProcess

class LoadApkActivity : BaseActivity<LauncherLoadGameActivityBinding>(
    LauncherLoadGameActivityBinding::inflate,
    needsNetworkPermission = false
) {
    private lateinit var lastApkFileInfo: LastApkFileInfo
    private var isShouldUpdate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.apply {
            lastApkFileInfo = getString("INFO")!!.toModel(LastApkFileInfo::class.java)
            isShouldUpdate = getBoolean("UPDATE")
        }

        // The channel must exist before any notification is posted on it. Creating it again with
        // the same id has no further effect.
        setupNotificationChannel()
        val downloadDir = "${getExternalFilesDir(null)}/downloads/"
        downloadApk(lastApkFileInfo, downloadDir)
    }

    private fun downloadApk(lastApkFileInfo: LastApkFileInfo, directoryPath: String) {
        // For example, app.apk resolves inside the folder, while ../x.apk resolves outside it and
        // gives null, which stops the download.
        val apkFile = resolveInDirectory(directoryPath, lastApkFileInfo.fileName)
        if (apkFile == null) {
            Log.e("downloadApk", "Недопустимое имя файла: ${lastApkFileInfo.fileName}")
            return
        }

        val notificationManager = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
            this, "download_channel"
        )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Обновление приложения")
            .setContentText("Скачиваем файлы...")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, false)

        val downloader = FileDownloader(
            context = this@LoadApkActivity,
            fileUrl = lastApkFileInfo.fileUrl,
            destinationFile = apkFile.path,
            onProgress = { (downloadedBytes, lengthBytes) ->
                binding.currentFile.text = "Загрузка приложения: ${lastApkFileInfo.fileName}"
                val bytesInMB = 1048576.0
                val downloadedMB = downloadedBytes / bytesInMB
                val lengthMB = lengthBytes / bytesInMB
                val percentComplete = (downloadedMB / lengthMB * 100).toInt()
                binding.downloadProgressText.text = "Загружено ${percentComplete}% (${downloadedMB.toInt()} МБ из ${lengthMB.toInt()} МБ)"
                binding.downloadProgressBar.progress = percentComplete
                notificationBuilder.setProgress(100, percentComplete, false)
                notificationBuilder.setContentText("Загружено ${percentComplete}%")
                notificationManager.notify(1, notificationBuilder.build())
            },
            onComplete = {
                notificationManager.cancel(1)
                notificationBuilder.setContentText("Загрузка завершена")
                    .setProgress(0, 0, false)
                notificationManager.notify(1, notificationBuilder.build())
                binding.currentFile.text = "установка обновлений"
                installApk(apkFile.path)
            }
        )
        downloader.downloadFile()
    }

    private fun resolveInDirectory(directoryPath: String, fileName: String): File? {
        val base = File(directoryPath).canonicalFile
        val target = File(base, fileName).canonicalFile
        // Appending the separator stops a sibling folder whose name merely starts with the same
        // path from matching. An empty name resolves to the base folder itself and so gives null.
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }

    private fun installApk(apkFilePath: String) {
        val file = File(apkFilePath)
        if(!file.exists()){
            Log.e("installApk", "Пока приложение пыталось установить файл, он был удален. Перезапустите приложение!")
            // If the file vanished between download and install, the whole process ends instead of
            // starting the installer.
            exitProcess(9)
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                FileProvider.getUriForFile(
                    this@LoadApkActivity,
                    "com.solrinia.game.provider",
                    file
                ), "application/vnd.android.package-archive"
            )
            // Without this read grant the installer could not open the content URI.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(intent)
    }


    private fun setupNotificationChannel() {
        val channel = NotificationChannel(
            "download_channel",
            "Download Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Channel for Download Notifications"
        }
        val notificationManager = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
