/*
 * Tests that SettingsManager keeps SAMP/settings.ini in the external files folder. Each check
 * rereads through a new manager, so only what reached the file counts. The tests cover the
 * defaults written on first use, setting, removing and resetting, values that contain '=' and keys
 * of sections the manager does not know.
 */
package com.solrinia.launcher

import com.solrinia.launcher.utils.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    /**
     * This is a getter, so the path is resolved again against the current test's application each
     * time.
     */
    private val file get() = File(app.getExternalFilesDir(null), "SAMP/settings.ini")

    @Test
    fun freshManager_writesTheDefaultFile() {
        // This first manager is made only so that it writes the file, and the second one reads it
        // back: gui fps is "60" and client name is empty.
        SettingsManager(app)
        val reread = SettingsManager(app)
        assertEquals("60" to "", reread.getValue("gui", "fps") to reread.getValue("client", "name"))
        // Blank lines and spaces before the first header are skipped.
        assertEquals("[client]", file.readLines().first { it.isNotBlank() }.trim())
    }

    @Test
    fun setRemoveAndReset_actOnTheFile() {
        SettingsManager(app).apply {
            setValue("client", "name", "Ivan_Petrov")
            removeValue("gui", "fps")
        }
        val reread = SettingsManager(app)
        assertEquals("Ivan_Petrov", reread.getValue("client", "name"))
        assertNull(reread.getValue("gui", "fps"))

        reread.resetSettings()
        // Reset restores both defaults, and the new manager proves they were written.
        assertEquals("60" to "", SettingsManager(app).let { it.getValue("gui", "fps") to it.getValue("client", "name") })
    }

    @Test
    fun valueWithAnEquals_isKept_andKeyOfUnknownSection_isDropped() {
        file.parentFile?.mkdirs()
        // The file is written before any manager exists, so the manager reads this content instead
        // of writing defaults. "a=b" shows that only the first '=' splits the key from the value.
        file.writeText("[client]\nname = a=b\nport = 7777\n")
        val settings = SettingsManager(app)
        assertEquals("a=b", settings.getValue("client", "name"))
        assertEquals("7777", settings.getValue("client", "port"))

        settings.setValue("unknown", "key", "value")
        // The key of an unknown section is in neither a new manager nor the raw file.
        assertNull(SettingsManager(app).getValue("unknown", "key"))
        assertFalse(file.readText().contains("unknown"))
    }
}
