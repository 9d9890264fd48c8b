package com.solrinia.launcher.data

/** The launcher server's newest APK: its version and where to fetch it. */
data class LastApkFileInfo(val versionName: String, val fileName: String, val fileUrl: String)
