/*
 * Download progress with sizes and speed as display text; error is set when fetching failed.
 */
package com.solrinia.launcher.data

data class DownloadState(
    val fileName: String,
    val speed: String,
    val downloadedSize: String,
    val totalSize: String,
    val progressPercent: Int,
    val error: String? = null
)
