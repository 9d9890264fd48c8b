package com.solrinia.launcher.data

/**
 * One game file: filePath is the zip's path on the CDN and under the cache folder, zipSize its size,
 * hash the Adler-32 of the unzipped file.
 */
data class FileInfo(val filePath: String, val zipSize: Long, val hash: Long)
