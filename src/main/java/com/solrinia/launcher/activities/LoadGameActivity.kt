/*
 * Loads the stored list of pending files, starts the shared ObjectFileDownloader service for them
 * and shows its download and unzip progress on screen. Observers on the downloader's state objects
 * drive the whole flow. When every file is unzipped, the stored list is cleared and HomeActivity
 * replaces this screen with an UPDATE flag. A download error or a failed unzip ends the process.
 * Binding in initiateListener is paired with unbinding in onDestroy.
 */
package com.solrinia.launcher.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View.INVISIBLE
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.solrinia.game.databinding.LauncherLoadGameActivityBinding
import com.solrinia.launcher.common.BaseActivity
import com.solrinia.launcher.data.DownloadState
import com.solrinia.launcher.data.FileInfo
import com.solrinia.launcher.data.UnzipState
import com.solrinia.launcher.model.ObjectFileDownloader
import com.solrinia.launcher.storage.Storage
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.launch

class LoadGameActivity : BaseActivity<LauncherLoadGameActivityBinding>(
    LauncherLoadGameActivityBinding::inflate, false
) {
    /**
     * ObjectFileDownloader is a singleton object, so its state is shared with anything else that
     * uses it.
     */
    private val fileDownloader = ObjectFileDownloader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This only offers a settings dialog; the download starts whether or not notifications are
        // enabled.
        checkNotificationPermission()
        val downloadFiles = arrayListOf<FileInfo>()
        val filesJSON = Storage.getDownloadFiles(this)
        downloadFiles.addAll(filesJSON)
        initiateFileDownloader(downloadFiles)
    }

    private fun initiateFileDownloader(files: ArrayList<FileInfo>) {
        // Both files are removed before the service starts; delete simply returns false if a file
        // is absent.
        File("${getExternalFilesDir(null)}/CINFO.BIN").delete()
        File("${getExternalFilesDir(null)}/models/MINFO.BIN").delete()
        fileDownloader.startService(this, files, "https://downloads.example")
        initiateListener()
    }

    private fun initiateListener() {
        fileDownloader.bindService(this)
        // Observers tied to this activity are dropped automatically when it is destroyed.
        lifecycleScope.launch {
            fileDownloader.downloadState.observe(this@LoadGameActivity) { uiState ->
                updateDownloadUI(uiState)
            }

            fileDownloader.unzipState.observe(this@LoadGameActivity) { uiState ->
                updateUnzipUI(uiState)
            }

            fileDownloader.allDownloadedState.observe(this@LoadGameActivity) { allDownloadedState ->

            }

            // Only a true value moves on; clearing the stored list empties what onCreate reads on
            // the next launch.
            fileDownloader.allUnzippedState.observe(this@LoadGameActivity) { unzipped ->
                if (unzipped) {
                    println("Все файлы загружены")
                    Storage.clearDownloadFiles(this@LoadGameActivity)
                    val options = Bundle()
                    options.putBoolean("UPDATE", true)
                    replaceActivity(HomeActivity::class.java, options)
                }
            }
        }
    }

    fun updateDownloadUI(state: DownloadState) = with(binding) {
        // exitProcess never returns, so the lines below run only for error-free states.
        if (state.error != null) {
            Log.e("updateDownloadUI", state.error)
            exitProcess(9)
        }
        // Only the last path segment is shown, e.g. "data/pack1.zip" becomes "pack1.zip".
        var fileName = state.fileName.substringAfterLast("/")
        currentFile.text = ("СКАЧИВАЮТСЯ ФАЙЛЫ: $fileName")
        downloadProgressBar.progress = state.progressPercent
        downloadProgressText.text = "${state.downloadedSize} из ${state.totalSize} | ${state.progressPercent}%"

    }

    fun updateUnzipUI(state: UnzipState) = with(binding) {
        // Once unzipping starts, the download bar and text are hidden and nothing here shows them
        // again.
        downloadProgressBar.visibility = INVISIBLE
        downloadProgressText.visibility = INVISIBLE
        var fileName = state.currentFile.substringAfterLast("/")
        currentFile.text = ("РАСПАКОВКА ФАЙЛОВ: $fileName")

        // An unsuccessful unzip ends the process after logging the state's message.
        if (!state.isUnzipped) {
            Log.e("updateUnzipUI", state.message)
            exitProcess(9)
        } else {
            fileName = "Разархивировано успешно: ${state.currentFile.substringAfterLast("/")}"
            println(fileName)
        }
    }

    override fun onDestroy() {
        // Unbinding happens before super.onDestroy so the connection is released while the
        // activity is still valid.
        fileDownloader.unbindService(this)
        super.onDestroy()
    }


    private fun checkNotificationPermission() {
        val notificationManager = NotificationManagerCompat.from(this)
        if (!notificationManager.areNotificationsEnabled()) showNotificationSettingsDialog()
    }

    private fun showNotificationSettingsDialog() {
        AlertDialog.Builder(this).apply {
            setTitle("Включите уведомления")
            setMessage("Уведомления отключены. Пожалуйста, включите их, чтобы получать обновления о загрузке игры.")
            setPositiveButton("Настройки") { _, _ ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    startActivity(this)
                }
            }
            setNegativeButton("Отмена", null)
            show()
        }
    }
}
