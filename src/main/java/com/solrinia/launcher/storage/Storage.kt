/*
 * Stores launcher data as JSON strings in two private SharedPreferences files. One file holds a
 * single GameFileInfo. The other holds a list of FileInfo entries to download, plus a flag marking
 * that a file check finished. Each save method wipes its whole file before writing. Reads fall
 * back to an empty GameFileInfo or an empty list when nothing is stored or the JSON conversion
 * yields null.
 */
package com.solrinia.launcher.storage

import android.content.Context
import com.solrinia.launcher.data.FileInfo
import com.solrinia.launcher.data.GameFileInfo
import com.solrinia.launcher.utils.toListModel
import com.solrinia.launcher.utils.toModel
import com.solrinia.launcher.utils.toStringJson

object Storage {
    fun saveGameFileInfo(context: Context, gameFileInfo: GameFileInfo) {
        val sharedPreferences = context.getSharedPreferences("game_files", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // clear() drops every key in "game_files", so after this only the new "files" entry
        // remains.
        editor.clear()
        val filesAsJson = gameFileInfo.toStringJson()
        editor.putString("files", filesAsJson)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getGameFileInfo sees the new value.
        editor.apply()
    }

    fun getGameFileInfo(context: Context): GameFileInfo {
        val sharedPreferences = context.getSharedPreferences("game_files", Context.MODE_PRIVATE)
        val filesAsJson = sharedPreferences.getString("files", null)
        if (filesAsJson != null) {
            val savedFiles: GameFileInfo? = filesAsJson.toModel(GameFileInfo::class.java)
            // A null result from toModel falls through to a fresh GameFileInfo() instead of being
            // returned.
            savedFiles?.let {
                return it
            }
        }
        return GameFileInfo()
    }

    fun saveDownloadFiles(context: Context, filesToDownload: List<FileInfo>) {
        val sharedPreferences = context.getSharedPreferences("FileCheckPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.clear()
        val filesAsJson = filesToDownload.toStringJson()
        editor.putString("filesToDownload", filesAsJson)
        // The flag is set to true on every save, even for an empty list, so getFilesCheck reports
        // a finished check whatever the list holds.
        editor.putBoolean("filesCheckEnd", true)
        editor.apply()
    }

    fun clearDownloadFiles(context: Context) {
        val sharedPreferences = context.getSharedPreferences("FileCheckPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Only these two keys are removed, unlike the clear() in saveDownloadFiles, so other keys
        // in "FileCheckPrefs" stay.
        editor.remove("filesToDownload")
        editor.remove("filesCheckEnd")
        editor.apply()
    }

    fun getFilesCheck(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("FileCheckPrefs", Context.MODE_PRIVATE)
        // Returns false when nothing was saved or after clearDownloadFiles.
        return sharedPreferences.getBoolean("filesCheckEnd", false)
    }

    fun getDownloadFiles(context: Context): List<FileInfo> {
        val sharedPreferences = context.getSharedPreferences("FileCheckPrefs", Context.MODE_PRIVATE)
        val filesAsJson = sharedPreferences.getString("filesToDownload", null)
        if (filesAsJson != null) {
            val savedFiles: List<FileInfo>? = filesAsJson.toListModel(FileInfo::class.java)
            savedFiles?.let {
                return it
            }
        }
        return emptyList()
    }
}
