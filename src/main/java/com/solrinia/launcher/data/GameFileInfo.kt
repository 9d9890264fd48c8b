package com.solrinia.launcher.data

/** The launcher server's list of game files. */
data class GameFileInfo(val files: List<FileInfo> = emptyList())
