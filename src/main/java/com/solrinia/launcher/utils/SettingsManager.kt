/*
 * Keeps an INI-style settings file at SAMP/settings.ini under the app's external files directory,
 * mirrored in a map of sections to key/value maps. The constructor loads the file, first writing
 * DEFAULT_SETTINGS if it is absent. getValue reads only from memory. setValue and removeValue
 * change memory and then rewrite the whole file from the map. Because mutableMapOf keeps insertion
 * order, saving writes sections and keys back in the order they were read.
 */
package com.solrinia.launcher.utils

import android.content.Context
import java.io.File
import java.io.IOException

class SettingsManager(context: Context) {
    private val filePath: String = context.getExternalFilesDir(null).toString() + "/SAMP/settings.ini"
    /**
     * Insertion-ordered, which loadSettings relies on: keys.last() is the section whose header was
     * read most recently.
     */
    private val settings: MutableMap<String, MutableMap<String, String>> = mutableMapOf()

    companion object {
        // The raw string keeps each line's indentation, which loadSettings trims away. Lines like
        // "name = " parse to an empty value.
        private const val DEFAULT_SETTINGS =
            """
            [client]
            name = 
            port = 
            password = 
            debug = 0
            headmove = 0
            dl = 0
            timestamp = 0
            test = 0
            
            [gui]
            hparmourtext = 0
            damageinformer = 1
            text3dinveh = 1
            Font = arial.ttf
            FontSize = 30.000000
            FontOutline = 2
            fps = 60
            ChatHeightSize = 288
            ChatFontSize = 27
            ChatMaxMessages = -1
            cutout = 0
            androidKeyboard = 1
            outfit = 1
            Chat = 1
            VoiceButton = 1
            NicknameStyle = 0
            ButtonPlayer = 0
            ButtonVehicle = 0
            VoiceVolume = 50
            StreamVolume = 50
        """
    }

    init {
        loadSettings()
    }

    private fun loadSettings() {
        val file = File(filePath)
        // generateDefaultSettings writes the file and calls loadSettings itself, so returning here
        // avoids parsing twice.
        if (!file.exists()) {
            generateDefaultSettings(file)
            return
        }

        try {
            file.forEachLine { line ->
                val trimmedLine = line.trim()
                if (trimmedLine.startsWith("[") && trimmedLine.endsWith("]")) {
                    // "[gui]" becomes the section name "gui".
                    val section = trimmedLine.substring(1, trimmedLine.length - 1)
                    settings[section] = mutableMapOf()
                } else if (trimmedLine.isNotEmpty()) {
                    // Lines with no "=" are skipped; the key ends at the first "=", so a value may
                    // hold "=" itself.
                    val parts = trimmedLine.split("=", limit = 2)
                    if (parts.size == 2) {
                        val key = parts[0].trim()
                        val value = parts[1].trim()
                        // Each key/value pair goes into the most recently added section.
                        settings[settings.keys.last()]?.put(key, value)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Deleting the unreadable file makes the reload take the missing-file path and
            // regenerate the defaults.
            file.delete()
            loadSettings()
        }
    }

    fun resetSettings() {
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
        // loadSettings only adds or replaces sections, so clearing first stops old sections from
        // surviving the reset.
        settings.clear()
        generateDefaultSettings(file)
    }

    private fun generateDefaultSettings(file: File) {
        try {
            file.parentFile?.mkdirs()
            file.createNewFile()
            file.writeText(DEFAULT_SETTINGS)
            // Reloading parses the text just written, so the in-memory map matches the defaults.
            loadSettings()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun getValue(section: String, key: String): String? {
        // Null when either the section or the key is absent.
        return settings[section]?.get(key)
    }

    fun setValue(section: String, key: String, value: String) {
        // An unknown section stores nothing, but the file is still rewritten.
        settings[section]?.put(key, value)
        saveSettings()
    }

    fun removeValue(section: String, key: String) {
        settings[section]?.remove(key)
        saveSettings()
    }

    private fun saveSettings() {
        val file = File(filePath)
        // Truncates the file, then appends it back piece by piece. A section saves as, for
        // example, "[gui]\nfps = 60\n\n", with spaces around "=" and a blank line after each
        // section.
        file.writeText("")
        settings.forEach { (section, entries) ->
            file.appendText("[$section]\n")
            entries.forEach { (key, value) ->
                file.appendText("$key = $value\n")
            }
            file.appendText("\n")
        }
    }
}
