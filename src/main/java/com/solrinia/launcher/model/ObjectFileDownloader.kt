package com.solrinia.launcher.model

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.solrinia.launcher.data.DownloadState
import com.solrinia.launcher.data.FileInfo
import com.solrinia.launcher.data.UnzipState
import com.solrinia.launcher.service.FileDownloadService
import com.solrinia.launcher.utils.toStringJson

object ObjectFileDownloader {

    // The bound service
    private var downloadService: FileDownloadService? = null

    // LiveData objects for each state
    private val _downloadLiveData = MutableLiveData<DownloadState>()
    private val _unzipLiveData = MutableLiveData<UnzipState>()
    private val _allDownloadedLiveData = MutableLiveData<Boolean>()
    private val _allUnzippedLiveData = MutableLiveData<Boolean>()

    // The LiveData exposed for observing
    val downloadState: LiveData<DownloadState> get() = _downloadLiveData
    val unzipState: LiveData<UnzipState> get() = _unzipLiveData
    val allDownloadedState: LiveData<Boolean> get() = _allDownloadedLiveData
    val allUnzippedState: LiveData<Boolean> get() = _allUnzippedLiveData

    // The getter for the bound service
    fun getService(): FileDownloadService? {
        return downloadService
    }

    fun startService(context: Context, files: List<FileInfo>, apiUrl: String) {
        val intent = Intent(context, FileDownloadService::class.java).apply {
            putExtra("apiUrl", apiUrl)
            // The file list travels as a JSON string, so the receiver must parse it back.
            putExtra("files", files.toStringJson())
        }
        // A new run starts with no "all unzipped" left from an earlier run in this process.
        _allUnzippedLiveData.value = false
        context.startForegroundService(intent)
    }

    private var isBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val connected = (service as FileDownloadService.LocalBinder).getService()
            isBound = true
            // A rebind to the service observed already keeps its observers, so nothing is
            // forwarded twice and its sticky allDownloaded starts no second unzip.
            if (connected === downloadService) return
            // Set the service reference
            downloadService = connected

            // Observe the service's LiveData and post its values to this object's LiveData
            downloadService?.downloadState?.observeForever { state ->
                _downloadLiveData.postValue(state)
            }
            downloadService?.unzipState?.observeForever { state ->
                _unzipLiveData.postValue(state)
            }
            // Each true emission starts unzipping before the flag is forwarded, so observers see
            // allDownloaded only after the unzip request.
            downloadService?.allDownloadedState?.observeForever { value ->
                if (value) initiateFileUnzipper()
                _allDownloadedLiveData.postValue(value)
            }
            downloadService?.allUnzippedState?.observeForever { value ->
                _allUnzippedLiveData.postValue(value)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clear the service reference
            downloadService = null
            isBound = false
        }
    }


    fun bindService(context: Context) {
        if (!isBound) {
            val intent = Intent(context, FileDownloadService::class.java)
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun unbindService(context: Context) {
        if (isBound) {
            context.unbindService(serviceConnection)
            // Android does not call onServiceDisconnected after unbindService, so the flag must be
            // reset here.
            isBound = false
        }
    }

    /**
     * Does nothing while no service is connected.
     */
    fun initiateFileUnzipper() {
        downloadService?.startUnzipProcess()
    }
}
