/*
 * Checks CalculateHash against known values: a file's Adler-32, -1 for a missing file, and the
 * APK's CRC32 recomputed here.
 */
package com.solrinia.launcher

import com.solrinia.launcher.utils.CalculateHash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class CalculateHashTest {
    @Test
    fun adler32OfAFile_orMinusOneWhenItIsMissing() {
        val file = File(app.filesDir, "wiki.txt").apply { writeText("Wikipedia") }
        // The Adler-32 of the text Wikipedia is 0x11E60398.
        assertEquals(0x11E60398L, CalculateHash.calculateAdler32Hash(file))
        assertEquals(-1L, CalculateHash.calculateAdler32Hash(File(app.filesDir, "missing")))
    }

    @Test
    fun apkCrc32_isTheLowercaseHexOfTheFileAtPackageCodePath() {
        // Recomputed over the whole file at packageCodePath.
        val crc = CRC32().apply { update(File(app.packageCodePath).readBytes()) }.value
        // "%x" gives lowercase hex without leading zeros.
        assertEquals("%x".format(crc), CalculateHash.getApkCRC32Hash(app))
    }
}
